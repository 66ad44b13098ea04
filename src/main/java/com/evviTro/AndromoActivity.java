package com.evviTro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it lays out the screen through the setContentView() hook, sets up
 * the action bar with its title and Up navigation, colours the screen after the toolbar and
 * tells the screen when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay after the screen is built before ads may load.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Tells whether a screen's parent screens can be reached with Up.
     */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent classes is an activity of the app. The style
         * names the look of the Up navigation; the screens use "material".
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                if (new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Lays out the screen; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Once the screen is built, it takes the toolbar's colour, and ads may load a moment later.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    public void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The toolbar's colours are known: its background, and the colour for text on it (-1 to
     * take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    }

    /**
     * Ads may load now.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it added its own items; the base adds none, so
     * the extra flag changes nothing. Returns whether the menu shows.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
