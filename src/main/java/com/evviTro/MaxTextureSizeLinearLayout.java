package com.evviTro;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hooks onDraw to retrieve the canvas's maximum bitmap size and stores the values in BitmapLimits.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing the flag lets the hook run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The size queries need API 14; older devices and software canvases leave BitmapLimits
        // unchanged, and drawing stops after this first pass either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                // getMaximumBitmapWidth()/Height() are the maximum sizes for the given canvas
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // only needs to run once
        setWillNotDraw(true);
    }
}
