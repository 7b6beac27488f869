package com.synonia.tab;

import androidx.viewpager.widget.ViewPager;

/**
 * Redraws the pager container while the pager is scrolling.
 */
public class PagerRedrawListener extends ViewPager.SimpleOnPageChangeListener {
    boolean scrolling = false;
    PersonListPagerContainer container;
    public PagerRedrawListener(PersonListPagerContainer container) {
        super();
        this.container = container;
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Redraws only while a drag or settle is under way.
        if (scrolling && container != null) {
            container.invalidate();
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 is ViewPager.SCROLL_STATE_IDLE. Any other state counts as scrolling.
        scrolling = (state != 0);

    }
}
