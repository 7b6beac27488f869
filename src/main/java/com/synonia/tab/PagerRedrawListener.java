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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws only while a drag or settle is under way.
        if (scrolling && container != null) {
            container.invalidate();
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state other than idle counts as scrolling.
        scrolling = (state != ViewPager.SCROLL_STATE_IDLE);

    }
}
