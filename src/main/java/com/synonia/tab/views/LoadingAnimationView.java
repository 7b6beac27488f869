/*
 * Loops five loading frames of 250 ms each as the view's background, so one cycle takes 1.25 s.
 * The animation starts each time the window gains focus.
 */
package com.synonia.tab.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.synonia.tab.R;

public class LoadingAnimationView extends ImageView {
    private AnimationDrawable frames;

    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        buildFrames();
    }

    private void buildFrames() {
        Resources res = getResources();

        frames = new AnimationDrawable();
        // One shot false makes the drawable loop instead of stopping on the last frame.
        frames.setOneShot(false);

        frames.addFrame(res.getDrawable(R.drawable.loading_1), 250);
        frames.addFrame(res.getDrawable(R.drawable.loading_2), 250);
        frames.addFrame(res.getDrawable(R.drawable.loading_3), 250);
        frames.addFrame(res.getDrawable(R.drawable.loading_4), 250);
        frames.addFrame(res.getDrawable(R.drawable.loading_5), 250);

        setBackground(frames);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // setVisible with restart true puts the animation back on its first frame before
            // start().
            frames.setVisible(true, true);
            frames.start();
        }
    }
}
