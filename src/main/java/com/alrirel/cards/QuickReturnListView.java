/*
 * Extends ListView with a way to get an absolute vertical scroll position. computeScrollY records
 * each row's top offset from unconstrained measurement, and getComputedScrollY adds how far the
 * first visible row is scrolled past its own offset. computeScrollY must run after the adapter is
 * set, and again whenever row contents or heights change.
 */
package com.alrirel.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

    private int mHeight;
    private int mItemCount;
    /**
     * Grown only when too short, so entries past mItemCount may hold offsets from an earlier pass.
     */
    private int[] mItemOffsetY;
    private boolean mScrollIsComputed;

    public QuickReturnListView(Context context) {
        super(context);
        this.mScrollIsComputed = false;
    }

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mScrollIsComputed = false;
    }

    /**
     * Measures each row unconstrained and records its top offset. For example, rows of 100 and 150
     * give offsets 0 and 100, and a height of 250. Without an adapter the NPE is logged and
     * mScrollIsComputed is cleared.
     */
    public void computeScrollY() {
        this.mHeight = 0;

        try {
            this.mItemCount = getAdapter().getCount();

            if (this.mItemOffsetY == null || this.mItemOffsetY.length < this.mItemCount) {
                this.mItemOffsetY = new int[this.mItemCount];
            }

            for (int i = 0; i < this.mItemCount; i++) {

                View view = getAdapter().getView(i, null, this);
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                this.mItemOffsetY[i] = mHeight;
                this.mHeight += view.getMeasuredHeight();
            }
            this.mScrollIsComputed = true;

        } catch (NullPointerException e) {
            this.mScrollIsComputed = false;
            e.printStackTrace();
        }
    }

    /**
     * For example, if the first visible row has offset 100 and its view's top is at -30, the
     * result is 130. This assumes computeScrollY has already run for the current items and that
     * the list has at least one child.
     */
    public int getComputedScrollY() {
        int pos = getFirstVisiblePosition();
        int nScrollY = mItemOffsetY[pos];
        View view = getChildAt(0);
        int top = view.getTop();
        nScrollY += -top;
        return nScrollY;
    }

    public int getListHeight() {
        return this.mHeight;
    }

    public boolean scrollYIsComputed() {
        return this.mScrollIsComputed;
    }
}
