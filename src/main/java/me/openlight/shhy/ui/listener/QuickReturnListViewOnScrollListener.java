/*
 * Moves a footer view by the list's scroll movement, held between 0 and mMinFooterTranslation, and
 * is built through Builder. onScroll turns each scroll event into a change in an estimated scroll
 * offset and adds it to a running total. onScrollStateChanged can snap that total to one end when
 * scrolling stops.
 */
package me.openlight.shhy.ui.listener;

import android.view.View;
import android.widget.AbsListView;

/**
 * Slides a footer down out of view as the list scrolls on, and back up as it scrolls back.
 */
public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

    private final View mFooter;
    private final int mMinFooterTranslation;
    private final boolean mIsSnappable;

    private int mPrevScrollY;
    /**
     * Current footer translation, kept within 0..mMinFooterTranslation; larger values move the
     * footer further down.
     */
    private int mFooterDiffTotal;

    private QuickReturnListViewOnScrollListener(Builder builder) {
        mFooter = builder.mFooter;
        mMinFooterTranslation = builder.mMinFooterTranslation;
        mIsSnappable = builder.mIsSnappable;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Snapping leaves the footer fully shown or fully hidden once the list stops.
        if (mIsSnappable && scrollState == SCROLL_STATE_IDLE && mFooter != null) {
            // Snaps to the nearer end: with a limit of 200, a total of 120 becomes 200 and a total
            // of 80 becomes 0.
            mFooterDiffTotal = mFooterDiffTotal > mMinFooterTranslation / 2 ? mMinFooterTranslation : 0;
            mFooter.setTranslationY(mFooterDiffTotal);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Without any visible child there is no row to measure for getScrollY.
        if (mFooter == null || view.getChildCount() == 0) {
            return;
        }
        int scrollY = getScrollY(view, firstVisibleItem);
        int diff = scrollY - mPrevScrollY;
        mPrevScrollY = scrollY;
        if (diff != 0) {
            // With a limit of 200 and a total of 150, scrolling on by 80 gives 200, and scrolling
            // back by 300 gives 0.
            mFooterDiffTotal = Math.max(0, Math.min(mMinFooterTranslation, mFooterDiffTotal + diff));
            mFooter.setTranslationY(mFooterDiffTotal);
        }
    }

    /**
     * How far the list has scrolled, with rows taken as tall as the first one shown.
     */
    private int getScrollY(AbsListView view, int firstVisibleItem) {
        View top = view.getChildAt(0);
        // With row index 3 first, rows 100 tall and that row's top 40 above the list, this gives 3
        // × 100 + 40 = 340; rows of mixed height make the estimate jump.
        return firstVisibleItem * top.getHeight() - top.getTop();
    }

    public static class Builder {
        private View mFooter;
        private int mMinFooterTranslation;
        private boolean mIsSnappable;

        public Builder footer(View footer) {
            mFooter = footer;
            return this;
        }

        public Builder minFooterTranslation(int minFooterTranslation) {
            mMinFooterTranslation = minFooterTranslation;
            return this;
        }

        public Builder isSnappable(boolean isSnappable) {
            mIsSnappable = isSnappable;
            return this;
        }

        /**
         * Unset fields default to no footer, a limit of 0 and no snapping; without a footer both
         * callbacks do nothing.
         */
        public QuickReturnListViewOnScrollListener build() {
            return new QuickReturnListViewOnScrollListener(this);
        }
    }
}
