/*
 * Handles the fade-in of tutorial text. At the start it sets the text, makes the view visible and
 * has the overlay place it near the highlighted point. At the end it forces full alpha, notifies
 * the listener and sets a click listener on the overlay that dismisses the text. Fields are
 * package-visible because DismissOnClickListener reads overlay and listener.
 */
package com.synonia.tab.views;

import android.animation.Animator;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;

import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.ui.LayerTypeAnimatorListener;

class TutorialAnimatorListener extends LayerTypeAnimatorListener {
    final TutorialOverlayView overlay;
    final FontableTextView textView;
    final int textRes;
    final Point point;
    final int size;
    final boolean dismissOnTap;
    final TutorialOverlayView.TutorialListener listener;

    TutorialAnimatorListener(TutorialOverlayView overlay, View[] views, FontableTextView textView,
            int textRes, Point point, int size, boolean dismissOnTap,
            TutorialOverlayView.TutorialListener listener) {
        super(views);
        this.overlay = overlay;
        this.textView = textView;
        this.textRes = textRes;
        this.point = point;
        this.size = size;
        this.dismissOnTap = dismissOnTap;
        this.listener = listener;

    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);

        textView.setText(textRes);
        textView.setVisibility(View.VISIBLE);

        overlay.positionTutorialText(textView, point, size);

        // Text that is not dismissed on tap is left-aligned; other text keeps the gravity it
        // already has.
        if(!dismissOnTap) {
            textView.setGravity(Gravity.LEFT);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Alpha is forced to 1 so the text ends fully opaque, even if the animation stopped early.
        textView.setAlpha(1f);
        listener.onTextShown();
        // The dismiss handler is set only after the fade, so a tap has no dismiss effect until the
        // text is fully shown.
        overlay.setOnClickListener(new DismissOnClickListener(this));
    }
}
