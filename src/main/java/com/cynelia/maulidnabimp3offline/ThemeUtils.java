/*
 * Reads single theme attributes through a one-element TypedArray, always recycling it afterwards.
 * getPrimaryColor reads colorPrimary from a copy of the context's theme with another style laid on
 * top, so the context's own theme is left as it is. The other two methods pick a text colour with
 * enough contrast against a background and dim a control's colour towards the toolbar's colour.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/** Reads colours and resources from the screen's theme, and derives the player bar's colours from them. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attribute {@code attr}, or 0 when the theme has none. */
    public static int getColor(Context context, int attr) {
        // One requested attribute, so its value is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // A TypedArray must be recycled after use, even when reading it throws.
            values.recycle();
        }
    }

    /** The resource (for example a theme) that the context's theme gives attribute {@code attr}, or 0 if none. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The primary colour of theme {@code themeResId} laid over the context's theme. */
    public static int getPrimaryColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Works on a copy so that applying the style leaves the context's theme unchanged.
        theme.setTo(context.getTheme());
        // force=true lets the style's values replace those already in the copied theme.
        theme.applyStyle(themeResId, true);
        TypedArray values = theme.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1, e.g. yellow gives black text, while mid grey #808080, at
        // about 0.22, gives white text.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour of a control that is off: its active colour half-way to the toolbar's colour. */
    public static int getInactiveColor(int toolbarColor, int activeColor) {
        // E.g. white on a black toolbar gives #7F7F7F.
        return ColorUtils.blendARGB(activeColor, toolbarColor, 0.5f);
    }
}
