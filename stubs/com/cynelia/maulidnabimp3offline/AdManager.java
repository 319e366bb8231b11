package com.cynelia.maulidnabimp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens call it where they would show an ad, and
 * it loads nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into {@code container}; loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would reset the ads when a screen comes back; does nothing. */
    public static void reset() {
    }
}
