/*
 * A text bar that shows connection warnings by growing from height 0 to the status bar height, and
 * hides by shrinking back. The flags animating and shown track state: shown is set when the grow
 * ends (in showError) and cleared when the shrink ends, and isGrowing and isShrinking are derived
 * from them, so calls made during an animation do not start another one. The error state colors
 * the system status bar, this view, an optional corner triangle and the text. Hiding puts the
 * normal colors back at the start of the shrink.
 */
package com.synonia.tab.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;

import com.synonia.tab.R;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.drawables.TriangleDrawable;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.ui.LayerTypeAnimatorListener;
import com.synonia.tab.ui.StatusBarStyler;

public class StatusBarView extends FontableTextView {
    private int baseHeight;
    private boolean animating;
    private boolean shown;
    private ImageView cornerImage;
    private int normalBackgroundRes;
    private int errorBackgroundRes;
    private int normalTextColor;
    private int errorTextColor;

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initStyle();
    }

    private void animateShrink(AnimatorListenerAdapter listener) {
        ValueAnimator heightAnimator = new ValueAnimator();

        // The height steps from baseHeight to 0 over 250 ms; each boxed Integer value is read back
        // through toString and parseInt.
        heightAnimator.setDuration(250).setIntValues(baseHeight, 0);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setHeight(Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
            }
        });
        heightAnimator.addListener(listener);
        heightAnimator.start();
    }

    private void animateGrow(AnimatorListenerAdapter listener) {
        ValueAnimator heightAnimator = new ValueAnimator();

        heightAnimator.setDuration(250).setIntValues(0, baseHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setHeight(Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
            }
        });
        heightAnimator.addListener(listener);
        heightAnimator.start();
    }

    private void initStyle() {
        Resources res = getResources();

        normalBackgroundRes = R.color.status_bar;
        errorBackgroundRes = R.color.billsplit_red;
        // The normal text color is transparent, so text stays invisible unless the error style is
        // applied.
        normalTextColor = res.getColor(R.color.transparent);
        errorTextColor = res.getColor(R.color.white);

        // baseHeight is the system status bar height, with a floor of 25 px.
        baseHeight = Math.max(DisplayUtils.getStatusBarHeight(res), 25);

        setHeight(0);
        setBackgroundResource(normalBackgroundRes);
        setTextColor(normalTextColor);
        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

        // Make text size relative
        int height = DisplayUtils.pxToDp(res, baseHeight);
        // Text size is 60% of the height in dp, with 20% margin above and below: 24 dp gives a
        // margin of (int) 4.8 = 4 and a size of 16 dp.
        int margin = (int) (height * 0.2f);
        int textSize = height - margin*2;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public void hide() {
        // Nothing happens unless the bar is shown and not already shrinking. While the bar is
        // growing, shown is still false, so a hide call is ignored and the bar ends up shown.
        if (shown && !isShrinking()) {
            animateShrink(new HideAnimatorListener());
        }
    }

    private boolean isShrinking() {
        return animating && shown;
    }

    private boolean isGrowing() {
        return animating && !shown;
    }

    private void showError() {
        shown = true;
        // This jumps straight to the full height; ErrorAnimatorListener calls it at the end of a
        // grow, and showLost(false) calls it directly.
        setHeight(baseHeight);
        StatusBarStyler.setStatusBarColor(getContext(), errorBackgroundRes);
        setBackgroundResource(errorBackgroundRes);
        setCornerCutoutColor(true);
        setTextColor(errorTextColor);
    }

    private void setCornerCutoutColor(boolean isError) {
        ImageView cornerImage = this.cornerImage;
        if (cornerImage == null) {
            return;
        }

        // An existing triangle is recolored. Otherwise a new one is created and given the error
        // color only in the error state, which leaves TriangleDrawable's own color in the normal
        // state.
        if (cornerImage.getDrawable() instanceof TriangleDrawable) {
            int cornerColorRes = isError ? errorBackgroundRes : normalBackgroundRes;
            TriangleDrawable triangle = (TriangleDrawable) cornerImage.getDrawable();
            triangle.setColor(getResources().getColor(cornerColorRes));
        } else {
            // Build and style the triangle
            TriangleDrawable triangle = new TriangleDrawable(getContext());
            if (isError) {
                triangle.setColor(getResources().getColor(errorBackgroundRes));
            }
            cornerImage.setImageDrawable(triangle);
        }
    }

    public void showDodgy() {
        setText(R.string.connection_status_dodgy);
        // The text changes even while the bar is shown or growing; only the grow itself is
        // skipped, so switching from lost to dodgy swaps the text without any animation.
        if (!shown && !isGrowing()) {
            animateGrow(new ErrorAnimatorListener());
        }
    }

    public void showLost(boolean animated) {
        setText(R.string.connection_status_lost);
        if (!shown && !isGrowing()) {
            // With animated false the bar appears at full height at once, without a grow.
            if (animated) {
                animateGrow(new ErrorAnimatorListener());
            } else {
                showError();
            }
        }
    }

    public void setMatchingCornerImageView(ImageView cornerImage) {
        // The corner image is optional; while it is null, the color changes skip the triangle.
        this.cornerImage = cornerImage;
    }

    private class HideAnimatorListener extends LayerTypeAnimatorListener {
        public HideAnimatorListener() {
            super(StatusBarView.this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            animating = false;
            shown = false;
            // The text is cleared only after the bar has collapsed, so it stays readable while the
            // bar shrinks.
            setText("");
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            animating = true;
            // The normal colors are applied when the shrink starts, so the bar collapses in its
            // normal style.
            StatusBarStyler.setStatusBarColor(getContext(), normalBackgroundRes);
            setBackgroundResource(normalBackgroundRes);
            setCornerCutoutColor(false);
            setTextColor(normalTextColor);
        }
    }

    private class ErrorAnimatorListener extends LayerTypeAnimatorListener {
        public ErrorAnimatorListener() {
            super(StatusBarView.this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            animating = false;
            showError();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            animating = true;
        }
    }
}
