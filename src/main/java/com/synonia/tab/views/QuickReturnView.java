/*
 * Works as an AbsListView scroll listener and moves itself by half of each scroll step, clamped
 * between fully hidden above (-height) and its resting position 0. It keeps the previous first
 * visible position, its top and its height, so the distance scrolled can be measured even when the
 * first visible row changes between callbacks.
 */
package com.synonia.tab.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class QuickReturnView extends FrameLayout implements AbsListView.OnScrollListener {
    private int firstVisibleItem = 0;
    private int lastTop = 0;
    private int lastHeight = 0;
    private float offset = 0;

    public QuickReturnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For the same first row the step is the change in its top, e.g. -4 to -10 gives -6. When a
     * later row becomes first, it used to sit at lastTop + lastHeight: lastTop -90 and height 100
     * put it at 10, and a new top of -5 gives -15. When an earlier row becomes first, it used to
     * sit at lastTop - height. Each case assumes the first position changed by at most one row.
     */
    private int computeOffsetDelta(int firstVisibleItem, int top, int height) {
        int offsetDelta;

        if (firstVisibleItem == this.firstVisibleItem) {
            offsetDelta = top - lastTop;
        } else if (firstVisibleItem > this.firstVisibleItem) {
            offsetDelta = top - (lastTop + lastHeight);
        } else {
            offsetDelta = top - (lastTop - height);
        }

        return offsetDelta;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Get first visible child
        View firstChild = absListView.getChildAt(0);
        if (firstChild == null) {
            // Nothing to do
            return;
        }

        int top = firstChild.getTop();
        int height = firstChild.getHeight();

        int offsetDelta = computeOffsetDelta(firstVisibleItem, top, height);

        setQuickReturnOffset(offsetDelta);

        // Update state
        this.firstVisibleItem = firstVisibleItem;
        this.lastTop = top;
        this.lastHeight = height;
    }

    private void setQuickReturnOffset(int offsetDelta) {
        // Update offset
        offset += offsetDelta * 0.5f;

        // Make sure we don't offset offscreen
        if (offsetDelta < 0) {
            // Only the bound in the direction of movement is applied: moving up stops at
            // -getHeight(), and moving down stops at 0.
            offset = Math.max(offset, -getHeight());
        } else if (offsetDelta > 0) {
            offset = Math.min(offset, 0);
        }

        // Update translation
        setTranslationY(offset);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
}
