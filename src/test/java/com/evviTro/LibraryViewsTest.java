/*
 * Checks the app's custom views under Robolectric. ColumnGridLayoutManager picks a column count
 * from the width, and AspectRatioImageView sizes itself from a 200x100 drawable and an optional
 * ancestor cap. DetachingRecyclerView drops its adapter on detach, and MaxTextureSizeLinearLayout
 * records canvas limits into BitmapLimits. A last test reads the decode format Glide is set up
 * with. Views are attached through show, which makes a FrameLayout the activity's content and
 * idles the main looper so measure and layout have run before the assertions; the ratio tests
 * instead call measure directly with exact or at-most specs.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {
    /**
     * A fresh activity, created, started and resumed, for each test instance; every view here is
     * built with it as context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The detach test needs an adapter set so it can see it removed; one with no items keeps
     * layout trivial.
     */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> emptyAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
    }

    /**
     * Placing the view in a new FrameLayout with a fixed width and height and idling the main
     * looper runs a full measure and layout pass at that size.
     */
    private void show(View view, int width, int height) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
    }

    // 720 px against a 360 px reference split in 2 gives 180 px cells, so 4 columns.
    @Test
    public void columnCountFollowsTheWidth() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        show(recycler, 720, 400);
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        // attached again, it starts from the 2 columns asked for, not from the 4 it picked
        FrameLayout parent = (FrameLayout) recycler.getParent();
        // Removing and re-adding at the same width recomputes the count; had it started from 4,
        // the 360 px split would give 90 px cells and 8 columns, so 4 again shows it kept the 2 it
        // was built with.
        parent.removeView(recycler);
        parent.addView(recycler, new FrameLayout.LayoutParams(720, 400));
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    /**
     * Builds the view from attributes, with aspectMeasure always set and the others only when
     * given, then gives it a 200x100 drawable, so its natural ratio is 2 to 1.
     */
    private AspectRatioImageView ratioView(String measure, String widthRatio, String heightRatio, String source) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMeasure, measure);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        if (source != null) builder.addAttribute(R.attr.ratioSource, source);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    // A 200x100 image measured by width, by height and by both.
    @Test
    public void measuresToTheImageRatio() {
        AspectRatioImageView byWidth = ratioView("width", null, null, null);
        // Exact width 300 with height free up to 1000: 300 / 2 gives a height of 150.
        byWidth.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = ratioView("height", null, null, null);
        // Exact height 300 with width free up to 1000: 300 × 2 gives a width of 600.
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), exactly(300));
        assertEquals(600, byHeight.getMeasuredWidth());

        AspectRatioImageView both = ratioView("width|height", null, null, null);
        // With both sides exact at 300 the view keeps the 2 to 1 ratio inside the box, 300 wide
        // and 150 high, instead of filling the square.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    // The ancestor named by ratioSource caps the space: half of a 400 px wide parent.
    @Test
    public void ratioSourceAncestorCapsTheSpace() {
        // widthRatio 0.5 and heightRatio 1 of the 400x400 parent allow 200 by 400; 200 is below
        // the 300 spec, so the width becomes 200 and the image ratio gives a height of 100.
        AspectRatioImageView view = ratioView("width|height", "0.5", "1", "@android:id/content");
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        // The parent is never measured or laid out, so these layout params are the only source of
        // its 400 px size.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // a source that is no ancestor caps nothing, and the search ends at the window's root
        AspectRatioImageView unrelated = ratioView("width|height", "0.5", "1", "@android:id/list");
        show(unrelated, 300, 300);
        assertEquals(300, unrelated.getMeasuredWidth());
        assertEquals(150, unrelated.getMeasuredHeight());
    }

    @Test
    public void releasesTheAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new GridLayoutManager(activity, 1));
        recycler.setAdapter(emptyAdapter());
        show(recycler, 100, 100);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the view from its parent detaches it from the window, and the adapter is gone
        // afterwards.
        assertNull(recycler.getAdapter());
    }

    // A hardware canvas's limits are recorded on the first draw, then drawing stops.
    @Test
    public void recordsTheCanvasLimitsOnFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // An ordinary bitmap canvas made to report hardware acceleration and limits of 4096 and
        // 8192, so the values checked in BitmapLimits can only have come from this draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        };
        layout.draw(canvas);
        // BitmapLimits keeps the limits in static fields, so they are read on the class and not on
        // the layout.
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(8192, BitmapLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideUsesTheConfiguredDecodeFormat() throws Exception {
        // Glide.get builds or returns the app-wide instance, which picks up the app's Glide
        // configuration.
        Glide glide = Glide.get(activity);
        // The format sits in a private field; getDeclaredField throws NoSuchFieldException if
        // Glide does not name it decodeFormat.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
