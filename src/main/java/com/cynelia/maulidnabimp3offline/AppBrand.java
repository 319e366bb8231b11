package com.cynelia.maulidnabimp3offline;

import android.content.Context;

/** The app's name, as the screens' share texts use it. */
public final class AppBrand {

    private AppBrand() {
    }

    /** The string resource of the app's name (its label in the manifest), or 0 when the label is plain text. */
    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string {@code index}, or the manifest's label when {@code index} is no resource. */
    public static String getName(Context context, int index) {
        if (index > 0) {
            return context.getString(index);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
