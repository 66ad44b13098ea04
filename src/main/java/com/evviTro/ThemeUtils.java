package com.evviTro;

import android.content.Context;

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
}
