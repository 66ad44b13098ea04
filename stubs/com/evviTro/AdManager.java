package com.evviTro;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: loading an ad leaves the ad container
 * empty and hidden.
 */
public final class AdManager {
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the loaded ad; there is none.
     */
    public static void reset() {
    }
}
