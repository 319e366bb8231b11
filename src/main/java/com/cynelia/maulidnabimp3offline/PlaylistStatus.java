/*
 * Names each state a playlist job can report, grouped by job, with separate error states for
 * loading, expanding and saving.
 */
package com.cynelia.maulidnabimp3offline;

/** The state of a playlist manager's last job (load, expand, save), kept in its SharedPreferences by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
