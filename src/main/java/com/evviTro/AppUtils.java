package com.evviTro;

import android.content.Context;

/**
 * Values about the app itself.
 */
public final class AppUtils {
    /**
     * The theme's accent colour.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /**
     * What is shared when there is no track: the app's name and its store page. Shared text has
     * no colour, so the accent colour does not show in it.
     */
    public static String getShareLink(Context context, int accentColor) {
        return context.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
