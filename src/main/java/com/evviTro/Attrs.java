package com.evviTro;

/**
 * Attribute sets that the app's views read from their layouts.
 */
public final class Attrs {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
