package com.evviTro;

/**
 * Largest bitmap sizes the display's canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public final class BitmapLimits {
    public static volatile int maxWidth;
    public static volatile int maxHeight;
}
