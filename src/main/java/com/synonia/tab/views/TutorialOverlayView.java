/*
 * A full-screen overlay for tutorial steps. Its background is a RevealDrawable that reveals a
 * highlight around a point and conceals it on dismissal, and its first child, if it is a
 * FontableTextView, holds the tutorial text. fadeIn fades the overlay in with a blank
 * RevealDrawable, showWithHighlight fades the text in and starts the reveal, dismiss or a tap
 * conceals the highlight and fades the text out, and hideOverlay fades the whole overlay to GONE.
 * Each step reports through TutorialListener when its animation ends. dismissTutorialText casts
 * the background to RevealDrawable, so fadeIn or showWithHighlight must have run first.
 */
package com.synonia.tab.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.synonia.tab.TutorialManager;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.drawables.RevealDrawable;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.ui.LayerTypeAnimatorListener;

public class TutorialOverlayView extends FrameLayout {

    public TutorialOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places the text below the highlight when the highlight is in the upper half of the screen,
     * and above it otherwise. With a longest side of 1920 and a status bar of 72, the height is
     * 1848 and the midpoint 924. A y of 400 with size 100 gives TOP with a top margin of 500; a y
     * of 1200 with size 100 gives BOTTOM with a bottom margin of 1848 - 1200 + 100 = 748.
     */
    final void positionTutorialText(TextView tutorialTextView, Point tutorialViewPosition, int tutorialViewSize) {
        FrameLayout.LayoutParams tutorialTextParams = (FrameLayout.LayoutParams) tutorialTextView.getLayoutParams();
        // Without layout params there is nothing to adjust.
        if (tutorialTextParams == null) {
            return;
        }

        if (tutorialViewPosition == null || tutorialViewSize <= 0) {
            // Without a point or a positive size the text is centered and its margins are cleared.
            tutorialTextParams.gravity = Gravity.CENTER;
            tutorialTextParams.setMargins(0, 0, 0, 0);

        } else {
            int screenLongestSide = DisplayUtils.getScreenLongestSide(getResources());
            int statusBarHeight = DisplayUtils.getStatusBarHeight(getResources());
            // The screen height is taken as the longest screen side minus the status bar.
            int screenHeight = screenLongestSide - statusBarHeight;

            if (tutorialViewPosition.y < screenHeight/2) {
                tutorialTextParams.gravity = Gravity.TOP;
                tutorialTextParams.setMargins(0, tutorialViewPosition.y + tutorialViewSize, 0, 0);
            } else {
                tutorialTextParams.gravity = Gravity.BOTTOM;
                tutorialTextParams.setMargins(0, 0, 0, screenHeight - tutorialViewPosition.y + tutorialViewSize);
            }
        }

        tutorialTextView.setLayoutParams(tutorialTextParams);
    }

    private FontableTextView getTutorialTextView() {
        // Only the child at index 0 is checked; any other layout leaves the text steps with
        // nothing to animate.
        if (getChildCount() > 0 && getChildAt(0) instanceof FontableTextView) {
            return (FontableTextView) getChildAt(0);
        }
        return null;
    }

    public void dismiss(TutorialListener listener) {
        // Passes true, which reaches listener.onDismissed.
        dismissTutorialText(listener, true);
    }

    public void dismissTutorialText(final TutorialListener listener, final boolean animate) {
        RevealDrawable reveal = (RevealDrawable) getBackground();
        // The conceal starts at once and runs alongside the text fade.
        reveal.startConceal(this);

        FontableTextView tutorialTextView = getTutorialTextView();
        // Without a text view the listener is never called.
        if (tutorialTextView != null) {
            LayerTypeAnimatorListener fadeOut = new LayerTypeAnimatorListener(tutorialTextView) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    tutorialTextView.setText("");
                    tutorialTextView.setVisibility(View.GONE);
                    tutorialTextView.setAlpha(0);
                    // Text, visibility and alpha are reset before the listener runs, so the next
                    // show starts from an empty, invisible view.
                    listener.onDismissed(animate);
                }
            };

            // Alpha is set to 1 first so the fade always starts from fully opaque.
            tutorialTextView.setAlpha(1f);
            tutorialTextView.animate().alpha(0f)
                    .setDuration(TutorialManager.delay)
                    .setListener(fadeOut)
                    .start();
        }
    }

    public void hideOverlay(final TutorialListener listener) {
        setAlpha(1f);
        animate().alpha(0f)
                .setDuration(TutorialManager.delay)
                .setListener(new LayerTypeAnimatorListener(this) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The overlay is set to GONE after the fade; fadeIn makes it visible
                        // again.
                        setVisibility(View.GONE);
                        listener.onHidden();
                    }
                })
                .start();
    }

    public void show(final int textId,
            final Point tutorialViewPosition,
            final int tutorialViewSize,
            final TutorialListener listener) {
        showWithHighlight(textId, tutorialViewPosition, tutorialViewSize, listener, true);
    }

    public void showWithHighlight(final int textId,
            final Point tutorialViewPosition,
            final int tutorialViewSize,
            final TutorialListener listener,
            final boolean dismissOnTap) {
        FontableTextView tutorialTextView = getTutorialTextView();
        if (tutorialTextView != null) {
            TutorialAnimatorListener fadeIn = new TutorialAnimatorListener(this, new View[]{tutorialTextView},
                    tutorialTextView, textId, tutorialViewPosition, tutorialViewSize, dismissOnTap, listener);
            // The text starts transparent; TutorialAnimatorListener sets the string and the
            // position when the fade begins.
            tutorialTextView.setAlpha(0f);
            tutorialTextView.animate().alpha(1f)
                    .setDuration(TutorialManager.delay)
                    .setListener(fadeIn)
                    .start();
        }

        // Each call installs a new RevealDrawable, which is started only when a point and a
        // positive size are given; otherwise the background is a reveal drawable with no
        // highlight.
        RevealDrawable reveal = new RevealDrawable(getContext());
        if (tutorialViewPosition != null && tutorialViewSize > 0) {
            reveal.startReveal(this, tutorialViewPosition, tutorialViewSize);
        }
        setBackground(reveal);
    }

    public void fadeIn(final TutorialListener listener) {
        setAlpha(0f);
        animate().alpha(1f)
                .setDuration(TutorialManager.delay)
                .setListener(new LayerTypeAnimatorListener(this) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        setVisibility(View.VISIBLE);
                        // A fresh RevealDrawable replaces any earlier one as the fade starts, so
                        // no earlier highlight carries over.
                        setBackground(new RevealDrawable(TutorialOverlayView.this.getContext()));
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Alpha is forced to 1 in case the animation ended before reaching it.
                        setAlpha(1f);
                        listener.onFadedIn();
                    }
                })
                .start();
    }

    /**
     * Callbacks for the end of each overlay animation: text dismissed, overlay faded in, overlay
     * hidden and text shown.
     */
    public interface TutorialListener {
        void onDismissed(boolean animated);

        void onFadedIn();

        void onHidden();

        void onTextShown();
    }
}
