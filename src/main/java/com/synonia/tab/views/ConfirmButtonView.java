/*
 * A FrameLayout that shows one of two labels, both taken from styled attributes, and slides
 * between them. animateToConfirm moves the default label up by the view's height while the confirm
 * label rises from below; animateToDefault does the reverse. During a slide both labels are
 * visible, and the listener at the end calls showConfirmText or showDefaultText so that one label
 * is left visible with its translation reset. If either text resource is missing, nothing is
 * inflated and both TextView fields stay null.
 */
package com.synonia.tab.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.synonia.tab.R;
import com.synonia.tab.StyleableIds;
import com.synonia.tab.ui.LayerTypeAnimatorListener;

public class ConfirmButtonView extends FrameLayout {
    private int defaultTextRes;
    private int confirmTextRes;
    private TextView defaultText;
    private TextView confirmText;

    public ConfirmButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // See if text was provided
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                StyleableIds.confirmButtonAttrs, 0, 0);

        try {
            // Index 1 is the default text and index 0 the confirm text, following the
            // StyleableIds.confirmButtonAttrs order; swapping them swaps the labels.
            defaultTextRes = a.getResourceId(1, 0);
            confirmTextRes = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }

        inflateViews();
    }

    private void inflateViews() {
        // getResourceId returns the default 0 when an attribute is absent, so both texts must be
        // set for the labels to exist.
        if (defaultTextRes == 0 || confirmTextRes == 0) {
            // Button text not provided
            return;
        }

        // Inflate text views
        ConfirmButtonView.inflate(getContext(), R.layout.view_confirm_button, this);

        // Both TextViews come from view_confirm_button, which has just been inflated into this
        // view.
        defaultText = (TextView) findViewById(R.id.txt_default);
        defaultText.setText(defaultTextRes);

        confirmText = (TextView) findViewById(R.id.txt_confirm);
        confirmText.setText(confirmTextRes);

        // The button starts in the default state with the confirm label gone.
        showDefaultText();
    }

    private void showConfirmText() {
        defaultText.setVisibility(GONE);
        // Translation is reset to 0 because an animation may have left the hidden label shifted by
        // the view's height.
        defaultText.setTranslationY(0);

        confirmText.setVisibility(VISIBLE);
        confirmText.setTranslationY(0);

    }

    private void showDefaultText() {
        defaultText.setVisibility(VISIBLE);
        defaultText.setTranslationY(0);

        confirmText.setVisibility(GONE);
        confirmText.setTranslationY(0);
    }

    public void animateToConfirm() {
        // Distances use the current height: at 120 px the default label goes from 0 to -120 while
        // the confirm label goes from 120 to 0. Before layout the height is 0 and nothing moves.
        ObjectAnimator trans1 = ObjectAnimator.ofFloat(defaultText, "translationY", 0, -getHeight());
        ObjectAnimator trans2 = ObjectAnimator.ofFloat(confirmText, "translationY", getHeight(), 0);

        AnimatorSet set = new AnimatorSet();
        // Both translations run together for 300 ms on the same interpolator.
        set.setDuration(300).setInterpolator(new FastOutSlowInInterpolator());
        set.play(trans1).with(trans2);
        set.addListener(new ConfirmAnimatorListener(defaultText, confirmText));
        set.start();
    }

    public void animateToDefault() {
        ObjectAnimator trans1 = ObjectAnimator.ofFloat(defaultText, "translationY", -getHeight(), 0);
        ObjectAnimator trans2 = ObjectAnimator.ofFloat(confirmText, "translationY", 0, getHeight());

        AnimatorSet set = new AnimatorSet();
        set.setDuration(300).setInterpolator(new FastOutSlowInInterpolator());
        set.play(trans1).with(trans2);
        set.addListener(new DefaultAnimatorListener(defaultText, confirmText));
        set.start();

    }

    private class DefaultAnimatorListener extends LayerTypeAnimatorListener {
        public DefaultAnimatorListener(View... views) {
            super(views);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            showDefaultText();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);

            // The start values are set before the first frame so that the default label appears
            // above the view and slides down, while the confirm label stays visible as it slides
            // out.
            defaultText.setVisibility(VISIBLE);
            defaultText.setTranslationY(-getHeight());

            confirmText.setVisibility(VISIBLE);
        }
    }

    private class ConfirmAnimatorListener extends LayerTypeAnimatorListener {
        public ConfirmAnimatorListener(View... views) {
            super(views);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            showConfirmText();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);

            defaultText.setVisibility(VISIBLE);

            // The confirm label is moved below the view before it becomes visible, so it does not
            // show at its resting position for a frame.
            confirmText.setTranslationY(getHeight());
            confirmText.setVisibility(VISIBLE);
        }
    }
}
