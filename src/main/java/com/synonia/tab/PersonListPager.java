package com.synonia.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;

public class PersonListPager extends ViewPager {

    public PersonListPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        installFixedScroller(context);
    }

    /**
     * Writes a FixedScroller into the field named mScroller by reflection. If the lookup or write fails,
     * the exception is recorded and the pager keeps its own value.
     */
    private void installFixedScroller(Context context) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new FixedScroller(context));
        } catch (NoSuchFieldException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalAccessException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Neighbouring pages may draw outside the pager bounds, and edge glow is turned off.
        setClipChildren(false);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private class FixedScroller extends Scroller {

        /**
         * Every scroll lasts 600 ms. Both overloads ignore any duration passed in.
         */
        private int duration = 600;

        public FixedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Handle the touch here but never take it away from the children
        onTouchEvent(e);

        // The pager sees every event, but returning false means it never intercepts them from the
        // children.
        return false;
    }

}
