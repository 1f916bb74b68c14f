package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and from a style such as the toolbar theme.
 */
final class ThemeHelper {

    /** The colours getStyle reads: [0] for getColor(style), [1] for getColor(style, fallback). */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /**
     * The resource a theme attribute points to (such as a style), 0 if the theme does not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute gives, 0 if the theme does not set it.
     */
    static int getAttributeColor(Context context, int attr) {
        return read(context.obtainStyledAttributes(new int[] {attr}), 0, 0);
    }

    /**
     * The text colours of a style; hand the result to one getColor call, which recycles it.
     */
    static TypedArray getStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, STYLE_COLORS);
    }

    /**
     * The style's primary text colour, white if it has none.
     */
    static int getColor(TypedArray style) {
        return read(style, 0, Color.WHITE);
    }

    /**
     * The style's secondary text colour, the fallback if it has none.
     */
    static int getColor(TypedArray style, int fallback) {
        return read(style, 1, fallback);
    }

    private static int read(TypedArray array, int index, int fallback) {
        int color = array.getColor(index, fallback);
        array.recycle();
        return color;
    }
}
