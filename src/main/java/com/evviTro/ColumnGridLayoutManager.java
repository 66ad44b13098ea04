package com.evviTro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Similar to {@link GridLayoutManager} but, when enabled, adjusts the span count so that
 * cell widths come closest to a reference width divided by the requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * RecyclerView that is managed by this manager
     */
    protected WeakReference<RecyclerView> recyclerViewRef = 
            new WeakReference<RecyclerView>(null);

    /**
     * Number of columns of grid cells, last set with setSpanCount()
     */
    protected int columnCount;

    /**
     * Implements OnGlobalLayout listener
     */
    protected final class LayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;

      /**
       * Constructor 
       * @param recyclerView RecyclerView whose width is being listened to
       */
      public LayoutListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
      }

      /**
       * Deals with layout getting valid size. Uses {@link GridLayoutManager#setSpanCount(int)}
       * to set number of columns that grid uses, based on total width
       */
      @Override
      public final void onGlobalLayout() {
        final View view = this.recyclerView;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          // Removing the listener first makes it run only once; removeGlobalOnLayoutListener is
          // the only name available below JELLY_BEAN.
          view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        // The adjusted count bypasses setSpanCount below, so columnCount keeps the requested one.
        ColumnGridLayoutManager.super.setSpanCount(
                ColumnGridLayoutManager.this.computeColumnCount(
                        ColumnGridLayoutManager.this.columnCount));
      }

    }

    /**
     * Constructor
     * @param context Context in which grid is displayed
     * @param spanCount Span count to use if width has not yet been calculated
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Sets span count and remembers it as column count
     */
    @Override
    public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.columnCount = spanCount;
    }

    /**
     * Called when manager has been attached to RecyclerView 
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      this.recyclerViewRef = new WeakReference<RecyclerView>(view);
      // Now view is valid, set desired column count
      super.setSpanCount(
              computeColumnCount(this.columnCount));
    }

    /**
     * Called when manager is being detached from RecyclerView for whatever reason
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the number of columns to use. If column adjustment is enabled, tests
     * columnCount up to columnCount + 8 columns and picks the one whose cell width is
     * closest to the reference width divided by columnCount
     * @param columnCount Requested number of columns of grid cells
     * 
     * @return Number of columns to use
     */
    protected final int computeColumnCount(int columnCount) {
      // Get RecyclerView from weak reference
      RecyclerView view = recyclerViewRef.get();
      int adjustedColumnCount = columnCount;
      // Without an attached RecyclerView the requested count is returned unchanged.
      if(view == null) return adjustedColumnCount;

      // Width is 0 before the first layout; the listener recomputes once the view has a size.
      if(view.getWidth() == 0) {
        // Width of view does not seem to be known yet, add OnGlobalLayoutListener
        // to resize after view has size
        view.getViewTreeObserver().addOnGlobalLayoutListener(
          new LayoutListener(view));
        return adjustedColumnCount;
      } 

      Context context = view.getContext();
      if (ThemeUtils.isGridAdjustable(context)) {
        int viewWidth = view.getWidth();
        // columnCount must be non-zero here.
        int desiredCellWidth = 
                ThemeUtils.getReferenceWidth(context) / columnCount;
        int minWidthDifference = Integer.MAX_VALUE;
        int idealColumnCount = columnCount;
        int prevWidthDifference = Integer.MAX_VALUE;
        // Tries columnCount to columnCount + 8, so the result is never below the requested count.
        // Example: reference width 1200 and columnCount 3 give a desired width of 400; with a view
        // 2000 wide, 3, 4 and 5 columns give differences 266, 100 and 0, and 6 gives 67, which is
        // worse, so 5 is used.
        for (int incrementCount = 0; incrementCount < 9; incrementCount++) {
          // Test increasing column counts until the cell width
          // difference starts getting worse
          int testColumnCount = columnCount + incrementCount;
          int cellWidth = viewWidth / testColumnCount;
          // Compare cell width with desired cell width
          int cellWidthDifference = Math.abs(cellWidth - desiredCellWidth);
          // An equal difference neither improves nor stops the search; the smaller count found
          // first is kept.
          if (cellWidthDifference < minWidthDifference) {
            // Ideal span count has improved, continue searching
            minWidthDifference = cellWidthDifference;
            idealColumnCount = testColumnCount;
          } else if (cellWidthDifference > prevWidthDifference) {
            // Ideal span count has got worse so stop searching
            break;
          }
          prevWidthDifference = cellWidthDifference;
        }
        adjustedColumnCount = idealColumnCount;
      } else {
        view.getWidth();
      }
      return adjustedColumnCount;
    }
}
