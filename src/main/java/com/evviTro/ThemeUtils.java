package com.evviTro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and layout values read from the app's resources.
 */
public class ThemeUtils {
    /**
     * Whether grids may add columns to fit the reference width.
     */
    public static boolean isGridAdjustable(Context context) {
        return context.getResources().getBoolean(R.bool.grid_adjustable);
    }

    /**
     * Width in pixels that a grid's requested column count divides into cells.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }

    /**
     * The resource a theme attribute refers to, such as a theme; 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A context that applies the given theme.
     */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or the fallback when it sets none.
     */
    public static int getSecondaryTextColor(Context themedContext, int fallbackColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * A colour attribute of the context's theme; black when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }
}
