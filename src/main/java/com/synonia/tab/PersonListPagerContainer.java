/*
 * Wraps the person pager in a FrameLayout that lets pages draw past its bounds and renders in a
 * software layer. Touches that reach this container's onTouchEvent are shifted and forwarded to
 * the pager.
 */
package com.synonia.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.synonia.tab.ui.DisplayUtils;

public class PersonListPagerContainer extends FrameLayout {

    private ViewPager viewPager;
    boolean touchHandled = false;

    public PersonListPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    private void configure() {
        setClipChildren(false);

        // Draw this container in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        try {
            // A first child that is not a ViewPager fails the cast and becomes an
            // IllegalStateException.
            viewPager = (ViewPager) getChildAt(0);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Shift the touch left by 50dp before passing it to the pager
        final float offset = DisplayUtils.getDensity(getResources()) * 50;
        // Example: at density 2 the touch moves 100 px left before the pager gets it.
        e.setLocation(e.getX() - offset, e.getY());

        return viewPager.dispatchTouchEvent(e);
    }

}
