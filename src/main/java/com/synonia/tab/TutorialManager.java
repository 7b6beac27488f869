/*
 * Drives first-run tutorial overlays for each screen, keeping one boolean "viewed" flag per
 * activity class simple name in the "TabPrefs" preferences. The host calls showNextTutorial, which
 * inflates the overlay from a ViewStub, waits for the next layout pass and then, after the slide
 * transition duration, fades the overlay in. The overlay calls back onFadedIn, which picks the
 * first step for the current activity and shows it. Each show method stores its step name in
 * currentTutorial, places a pointer from a target view's window position and size, and marks the
 * whole activity viewed at once. onDismissed chains steps forward or backward, and onHidden resets
 * the step to "none", which is what isShowing checks.
 */
package com.synonia.tab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.synonia.tab.payments.PaymentActivity;
import com.synonia.tab.views.TutorialOverlayView;

public class TutorialManager implements TutorialOverlayView.TutorialListener {
    public static int delay = 200;
    private Activity activity;
    private TutorialOverlayView overlay;
    /**
     * Holds the name of the step on screen, or "none" when nothing is showing. Dismissal routing
     * and isShowing both depend on it.
     */
    private String currentTutorial;

    public TutorialManager(Activity activity) {
        this.activity = activity;
        currentTutorial = "none";
    }

    /**
     * Highlights the second visible row when the bill has more than one item, otherwise the first.
     * With 3 items the index is 1. If that child is not laid out, no overlay is shown, but the
     * step name is still set and the screen is still marked viewed.
     */
    private void showBillEditTutorial() {
        currentTutorial = "bill_edit";

        // The count comes from the shared session singleton, while getChildAt indexes the
        // currently visible children of the list, not adapter positions.
        int itemSize = BillSplitSession.INSTANCE.items.size();
        boolean shouldHighlightFirstName = itemSize <= 1;
        int itemToHighlight = shouldHighlightFirstName ? 0 : 1;

        ListView billItemsList = (ListView) activity.findViewById(R.id.itemslist);
        View itemToHighlightView = billItemsList.getChildAt(itemToHighlight);
        if (itemToHighlightView != null) {
            overlay.show(R.string.tutorial_bill_edit,
                    getPointLeft(itemToHighlightView, shouldHighlightFirstName),
                    getOffsetY(itemToHighlightView, shouldHighlightFirstName),
                    this);
        }

        markCurrentViewed();
    }

    /**
     * Uses the same row choice as the edit step, but places the pointer with getPointBelow and
     * getArrowOffsetY instead.
     */
    private void showBillItemsTutorial() {
        currentTutorial = "bill_items";

        int itemSize = BillSplitSession.INSTANCE.items.size();
        boolean shouldHighlightFirstName = itemSize <= 1;
        int itemToHighlight = shouldHighlightFirstName ? 0 : 1;

        ListView billItemsList = (ListView) activity.findViewById(R.id.itemslist);
        View itemToHighlightView = billItemsList.getChildAt(itemToHighlight);
        if (itemToHighlightView != null) {
            overlay.show(R.string.tutorial_bill_items,
                    getPointBelow(itemToHighlightView, shouldHighlightFirstName),
                    getArrowOffsetY(itemToHighlightView, shouldHighlightFirstName),
                    this);
        }

        markCurrentViewed();
    }

    /**
     * Centers the pointer on the add-person button and uses the large offset derived from its
     * size.
     */
    private void showBillPeopleTutorial() {
        currentTutorial = "bill_people";

        View fab = activity.findViewById(R.id.add_person_button);
        overlay.show(R.string.tutorial_bill_people,
                getViewCenter(fab),
                getLargeOffset(fab),
                this);

        markCurrentViewed();
    }

    private void showBillShareTutorial() {
        currentTutorial = "bill_share";

        View shareButton = activity.findViewById(R.id.quickreturn_message);
        overlay.show(R.string.tutorial_bill_share,
                getViewCenter(shareButton),
                getLargeOffset(shareButton),
                this);

        markCurrentViewed();
    }

    private void showCameraPicTutorial() {
        currentTutorial = "camera_pic";

        View shutterButton = activity.findViewById(R.id.shutter_button);
        overlay.show(R.string.tutorial_camera_pic,
                getViewCenter(shutterButton),
                getLargeOffset(shutterButton),
                this);

        markCurrentViewed();
    }

    private void showCameraSkipTutorial() {
        currentTutorial = "camera_skip";

        View skipButton = activity.findViewById(R.id.skip_button);
        overlay.show(R.string.tutorial_camera_skip,
                getViewCenter(skipButton),
                getLargeOffset(skipButton),
                this);

        markCurrentViewed();
    }

    /**
     * Passes no target point and a zero offset, as the tax/tip edit step also does.
     */
    private void showHomeWelcomeTutorial() {
        currentTutorial = "home_welcome";
        overlay.show(R.string.tutorial_home_welcome, null, 0, this);
        markCurrentViewed();
    }

    private void showPictureChecklistTutorial() {
        currentTutorial = "picture_checklist";
        // Uses showWithHighlight with its last argument false, and, like the welcome step, passes
        // no target point.
        overlay.showWithHighlight(R.string.tutorial_picture_checklist, null, 0, this, false);
        markCurrentViewed();
    }

    private void showTaxTipEditTutorial() {
        currentTutorial = "tax_tip_edit";
        overlay.show(R.string.tutorial_tax_tip_edit, null, 0, this);
        markCurrentViewed();
    }

    /**
     * A pointer is placed only if findTaxTipTarget finds a row. Otherwise the overlay gets a null
     * point and offset 0.
     */
    private void showTaxTipIncludedTutorial() {
        currentTutorial = "tax_tip_included";

        Point point = null;
        int yOffset = 0;
        View taxTipTarget = findTaxTipTarget();
        if (taxTipTarget != null) {
            View rightValue = taxTipTarget.findViewById(R.id.tax_tip_item_amount);
            point = getViewCenter(rightValue);
            yOffset = getLargeOffset(rightValue);
        }
        overlay.show(R.string.tutorial_tax_tip_included, point, yOffset, this);

        markCurrentViewed();
    }

    private void showTotalsBdayTutorial() {
        currentTutorial = "totals_bday";

        View bdayButton = activity.findViewById(R.id.action_bday);
        overlay.show(R.string.tutorial_totals_bday,
                getViewCenter(bdayButton),
                getSmallOffset(bdayButton),
                this);

        markCurrentViewed();
    }

    private void showTotalsPaymentTutorial() {
        currentTutorial = "totals_payment";

        View paymentButton = activity.findViewById(R.id.action_payment);
        overlay.show(R.string.tutorial_totals_payment,
                getViewCenter(paymentButton),
                getSmallOffset(paymentButton),
                this);

        markCurrentViewed();
    }

    /**
     * The Handler binds to the calling thread's looper. The delay equals the slide transition
     * duration resource, so the fade-in starts after the activity transition has run.
     */
    private void showTutorialAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                overlay.fadeIn(TutorialManager.this);
            }
        }, activity.getResources().getInteger(R.integer.activity_transition_slide_duration));
    }

    /**
     * Applies the same row-index rule as the bill steps and hands both the view and the index to
     * BillActivity. The view passed may be null if the row is not laid out.
     */
    private void showBillItemEdit() {
        if (activity != null) {
            if (activity instanceof BillActivity) {
                int itemSize = BillSplitSession.INSTANCE.items.size();
                boolean shouldHighlightFirstName = itemSize <= 1;
                int itemToHighlight = shouldHighlightFirstName ? 0 : 1;

                ListView billItemsList = (ListView) activity.findViewById(R.id.itemslist);
                View itemToHighlightView = billItemsList.getChildAt(itemToHighlight);
                ((BillActivity) activity).startEditingItem(itemToHighlightView, itemToHighlight);
            }
        }
    }

    /**
     * apply updates the in-memory preferences immediately and writes them to disk in the
     * background.
     */
    public static void resetTutorials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Keys are the prefix plus the class simple name. These must match the keys built from
        // activity.getClass().getSimpleName() in markCurrentViewed and hasViewedTutorial, so
        // renaming an activity class changes its key.
        editor.putBoolean("has_viewed_tutorial_" + HomeActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + CameraActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + PictureActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + BillActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + TaxTipActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + TotalsActivity.class.getSimpleName(), false);
        editor.putBoolean("has_viewed_tutorial_" + PaymentActivity.class.getSimpleName(), false);
        editor.apply();
    }

    /**
     * An included tip takes precedence over discounts. Any activity other than TaxTipActivity, and
     * a bill with neither, gives null.
     */
    private View findTaxTipTarget() {
        if (activity != null && activity instanceof TaxTipActivity) {
            if (BillSplitSession.INSTANCE.totals.hasIncludedTip()) {
                return activity.findViewById(R.id.included_tip);
            } else if (BillSplitSession.INSTANCE.totals.hasDiscounts()) {
                return activity.findViewById(R.id.discounts);
            }
        }
        return null;
    }

    /**
     * Returns 75% of the larger measured dimension. For example, a 56x56 view gives round(42.0) =
     * 42.
     */
    private int getLargeOffset(View v) {
        float percentOffset = 0.75f;
        return Math.round((Math.max(v.getMeasuredWidth(), v.getMeasuredHeight())) * percentOffset);
    }

    /**
     * Returns 1.2 times the height, or 0.6 times when the user is the owner and the first row is
     * highlighted. A height of 100 gives 120 or 60.
     */
    private int getArrowOffsetY(View v, boolean shouldHighlightFirstName) {
        float percentOffset = 1.2f;
        if (BillSplitSession.INSTANCE.isOwner() && shouldHighlightFirstName) {
            percentOffset = 0.6f;
        }
        return Math.round(v.getMeasuredHeight() * percentOffset);
    }

    /**
     * Returns half the height when force is set, otherwise the full height. A height of 100 gives
     * 50 or 100.
     */
    private int getOffsetY(View v, boolean force) {
        float percentOffset = force ? 0.5f : 1;
        return Math.round(v.getMeasuredHeight() * percentOffset);
    }

    /**
     * Maps an activity simple name to its first step, or to "none" once the flag is set or when
     * the name is not listed. PaymentActivity has a flag in the static methods but no entry here.
     */
    private String tutorialForActivity(String activityName) {
        String tutorialName = "none";

        if (!hasViewedTutorial(activityName)) {
            if (HomeActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "home_welcome";
            } else if (CameraActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "camera_pic";
            } else if (PictureActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "picture_checklist";
            } else if (BillActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "bill_items";
            } else if (TaxTipActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "tax_tip_included";
            } else if (TotalsActivity.class.getSimpleName().equals(activityName)) {
                tutorialName = "totals_payment";
            }
        }

        return tutorialName;
    }

    /**
     * Returns 55% of the larger measured dimension. For example, 48 gives round(26.4) = 26.
     */
    private int getSmallOffset(View v) {
        float percentOffset = 0.55f;
        return Math.round((Math.max(v.getMeasuredWidth(), v.getMeasuredHeight())) * percentOffset);
    }

    /**
     * Uses window coordinates, and the halves use integer division. A view at left 20 with width
     * 101 gives centerX = 20 + 50 = 70.
     */
    private Point getViewCenter(View v) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();

        int[] location = new int[2];
        v.getLocationInWindow(location);

        int centerX = Math.round(location[0] + (width / 2));
        int centerY = Math.round(location[1] + (height / 2));

        return new Point(centerX, centerY);
    }

    /**
     * x does not come from the view's horizontal position. It is the arrow offset plus half the
     * edge padding, so a non-owner with height 100 and padding 16 gets 120 + 8 = 128. y is the
     * view center, moved down a quarter height for an owner on the first row.
     */
    private Point getPointBelow(View v, boolean force) {
        int height = v.getMeasuredHeight();
        Point viewCenter = getViewCenter(v);
        int x = Math.round(getArrowOffsetY(v, force) +
                (activity.getResources().getDimensionPixelOffset(R.dimen.edge_padding_default) / 2));
        int y = viewCenter.y;
        if (BillSplitSession.INSTANCE.isOwner() && force) {
            y += (height / 4);
        }
        return new Point(x, y);
    }

    /**
     * With width 1080, height 100, force false and padding 16, x = 1080 - (100 + 8) = 972. With a
     * first row height of 60, yOffset = 30 - 50 = -20, so y sits 20 px above the center.
     */
    private Point getPointLeft(View v, boolean force) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        Point viewCenter = getViewCenter(v);

        int edgePadding = activity.getResources().getDimensionPixelOffset(R.dimen.edge_padding_default);
        int firstRowHeight = activity.getResources().getDimensionPixelOffset(R.dimen.list_item_first_row_height);

        int x = width - Math.round((getOffsetY(v, force) + (edgePadding / 2)));
        int yOffset = firstRowHeight / 2;
        if (!force) {
            yOffset -= (height / 2);
        }
        int y = Math.round(viewCenter.y + yOffset);

        return new Point(x, y);
    }

    /**
     * Defaults to false, so an activity with no stored flag counts as not yet viewed.
     */
    private boolean hasViewedTutorial(String activityName) {
        SharedPreferences prefs = activity.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_viewed_tutorial_" + activityName, false);
    }

    /**
     * Does something only when the host is a CameraActivity.
     */
    private void resetCamera() {
        if (activity != null && activity instanceof CameraActivity) {
            ((CameraActivity) activity).showNoPermissionIfDenied();
        }
    }

    public static void markTutorialsViewed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("has_viewed_tutorial_" + HomeActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + CameraActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + PictureActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + BillActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + TaxTipActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + TotalsActivity.class.getSimpleName(), true);
        editor.putBoolean("has_viewed_tutorial_" + PaymentActivity.class.getSimpleName(), true);
        editor.apply();
    }

    /**
     * Marks the current activity, not the single step. Once any step has shown on a screen, that
     * screen's tutorial does not start on its own again.
     */
    private void markCurrentViewed() {
        SharedPreferences prefs = activity.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_viewed_tutorial_" + activity.getClass().getSimpleName(), true);
        editor.apply();
    }

    // TutorialOverlayView.TutorialListener
    @Override
    public void onFadedIn() {
        // Recomputed from preferences on each fade-in. Only the six first steps can be entry
        // points, and since showing a step marks the screen viewed, a later fade-in on the same
        // screen finds "none" and shows nothing.
        currentTutorial = tutorialForActivity(activity.getClass().getSimpleName());
        if ("home_welcome".equals(currentTutorial)) {
            showHomeWelcomeTutorial();
        } else if ("camera_pic".equals(currentTutorial)) {
            showCameraPicTutorial();
        } else if ("picture_checklist".equals(currentTutorial)) {
            showPictureChecklistTutorial();
        } else if ("bill_items".equals(currentTutorial)) {
            showBillItemsTutorial();
        } else if ("tax_tip_included".equals(currentTutorial)) {
            showTaxTipIncludedTutorial();
        } else if ("totals_payment".equals(currentTutorial)) {
            showTotalsPaymentTutorial();
        }
    }

    @Override
    public void onDismissed(boolean cancelled) {
        // A normal dismissal moves forward: camera_pic goes to camera_skip and then hides,
        // bill_items goes to share, people and edit for an owner, tax_tip_included goes to
        // tax_tip_edit, and totals_payment goes to totals_bday for an owner. Every other step
        // hides the overlay.
        if (!cancelled) {
            if ("camera_pic".equals(currentTutorial)) {
                showCameraSkipTutorial();
            } else if ("camera_skip".equals(currentTutorial)) {
                resetCamera();
                overlay.hideOverlay(this);
            } else if ("bill_items".equals(currentTutorial)
                    && BillSplitSession.INSTANCE.isOwner()) {
                showBillShareTutorial();
            } else if ("bill_share".equals(currentTutorial)) {
                showBillPeopleTutorial();
            } else if ("bill_people".equals(currentTutorial)) {
                showBillEditTutorial();
            } else if ("bill_edit".equals(currentTutorial)) {
                showBillItemEdit();
                overlay.hideOverlay(this);
            } else if ("tax_tip_included".equals(currentTutorial)) {
                showTaxTipEditTutorial();
            } else if ("totals_payment".equals(currentTutorial)
                    && BillSplitSession.INSTANCE.isOwner()) {
                showTotalsBdayTutorial();
            } else {
                overlay.hideOverlay(this);
            }
        } else {
            if ("camera_pic".equals(currentTutorial)) {
                resetCamera();
                overlay.hideOverlay(this);
            } else if ("camera_skip".equals(currentTutorial)) {
                showCameraPicTutorial();
            } else if ("bill_edit".equals(currentTutorial)) {
                // Going back from bill_edit starts item editing again before showing the people
                // step.
                showBillItemEdit();
                showBillPeopleTutorial();
            } else if ("bill_people".equals(currentTutorial)) {
                showBillShareTutorial();
            } else if ("bill_share".equals(currentTutorial)) {
                showBillItemsTutorial();
            } else if ("tax_tip_edit".equals(currentTutorial)) {
                showTaxTipIncludedTutorial();
            } else if ("totals_bday".equals(currentTutorial)) {
                showTotalsPaymentTutorial();
            } else {
                overlay.hideOverlay(this);
            }
        }
    }

    @Override
    public void onHidden() {

        // The only place the step returns to "none", which lets showNextTutorial run again and
        // makes isShowing false.
        currentTutorial = "none";
    }

    @Override
    public void onTextShown() {
        // On the edit step, item editing opens 360 ms after the text appears, and only inside
        // BillActivity.
        if ("bill_edit".equals(currentTutorial) && (activity instanceof BillActivity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBillItemEdit();
                }
            }, 360);
        }
    }

    /**
     * Dismisses through the overlay only while a step is active, and does nothing otherwise.
     */
    public void handleBackPressed() {
        if (isShowing()) {
            overlay.dismiss(this);
        }
    }

    /**
     * Reads the preferences on every call, so the result changes as soon as markCurrentViewed
     * runs.
     */
    public boolean hasTutorialFor() {
        return !"none".equals(tutorialForActivity(activity.getClass().getSimpleName()));
    }

    public boolean isShowing() {
        return !"none".equals(currentTutorial);
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy, so the stub can be inflated only once.
     * When there is no tutorial, the overlay stays null.
     */
    public void inflateOverlay() {
        if (hasTutorialFor()) {
            ViewStub overlayStub = (ViewStub) activity.findViewById(R.id.tutorial_overlay_stub);
            overlayStub.inflate();
            overlay = (TutorialOverlayView) activity.findViewById(R.id.tutorial_overlay);
        }
    }

    public void showNextTutorial() {
        // Starts only if this screen still has an unviewed tutorial and no step is currently
        // active.
        if (hasTutorialFor() && "none".equals(currentTutorial)) {
            if (overlay == null) {
                inflateOverlay();
            }
            final ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            // Waits for a layout pass so that target views have measured sizes and window
            // positions. The listener removes itself, so it fires only once.
            contentView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            showTutorialAfterDelay();
                        }
                    });
        }
    }
}
