/*
 * Shows camera focus state by swapping its background drawable. It starts hidden, showFocusing
 * shows the default drawable and scales it in from twice its size with an overshoot, and showError
 * swaps in the error drawable and hides the view one second later.
 */
package com.synonia.tab.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.synonia.tab.R;

public class CameraFocusIndicatorView extends View {
    public CameraFocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideByDefault();
    }

    public void hide() {
        // Setting resource 0 removes the background drawable as well as hiding the view.
        setBackgroundResource(0);
        setVisibility(GONE);
    }

    private void hideByDefault() {
        setVisibility(GONE);
    }

    public void showDefault() {
        setVisibility(VISIBLE);

        setBackgroundResource(R.drawable.camera_focus_indicator_default);
    }

    public void showError() {
        setBackgroundResource(R.drawable.camera_focus_indicator_error);
        // showError does not change visibility, so the error drawable is seen only if the view is
        // already visible. Handler() posts to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 1000);
    }

    public void showFocusing() {
        showDefault();

        ScaleAnimation in = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(400);
        // Fill before and after keep the scale at 2x before the start and at 1x after the end, so
        // the view does not jump between sizes.
        in.setFillBefore(true);
        in.setFillAfter(true);
        in.setInterpolator(new OvershootInterpolator());

        startAnimation(in);
    }
}
