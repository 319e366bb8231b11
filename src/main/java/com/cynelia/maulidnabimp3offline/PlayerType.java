/*
 * One-value enum naming streaming as the screens' way of playing.
 */
package com.cynelia.maulidnabimp3offline;

/** How the screens play their tracks; streaming is the only way they know. */
public enum PlayerType {
    STREAM
}
