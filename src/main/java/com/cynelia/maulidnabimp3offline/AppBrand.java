/*
 * Gives the screens the app's name from the manifest label, either as a string resource id or as
 * loaded text when the label is not a resource.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;

/** The app's name, as the screens' share texts use it. */
public final class AppBrand {

    private AppBrand() {
    }

    /** The string resource of the app's name (its label in the manifest), or 0 when the label is plain text. */
    public static int getIndex(Context context) {
        // Android stores 0 in labelRes when the manifest label is a literal string rather than a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string {@code labelRes}, or the manifest's label when {@code labelRes} is no resource. */
    public static String getName(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        // loadLabel returns a CharSequence; String.valueOf turns it into the name text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
