/*
 * Base activity that routes its dialogs through the shared DialogQueue singleton and offers
 * helpers for common error dialogs, screen transitions and token refresh requests. The queue calls
 * showDialog when it is started and has a dialog waiting. The shown fragment reports back through
 * onDialogDismissed, which lets the queue drop it and show the next one. onPause stops the queue
 * and dismisses the visible dialog, and onPostResume restarts it with this activity as listener,
 * so dialogs appear only while the activity is resumed. Token refresh responses come back through
 * the two inner listener classes, which call the overridable hooks onVenmoRefreshFailed and
 * onVenmoAuthorized.
 */
package com.synonia.tab;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.synonia.tab.analytics.VenmoAnalytics;
import com.synonia.tab.ui.CrashlyticsLogger;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.venmo.VenmoAuthActivity;
import com.synonia.tab.venmo.VenmoAuthResponseListener;
import com.synonia.tab.venmo.VenmoError;
import com.synonia.tab.venmo.VenmoErrorListener;
import com.synonia.tab.venmo.VenmoPrefs;
import com.synonia.tab.venmo.VenmoRequest;

/**
 * Base activity for those with dialogs. Handles showing dialogs one at a time and makes a network queue request queue available.
 */
public class BaseDialogActivity extends FragmentActivity implements BaseDialogFragment.DialogListener, DialogQueue.DialogShowListener {

    /**
     * The queue is a process-wide singleton shared by every activity of this type; whichever
     * activity last called startQueue receives the showDialog calls.
     */
    private DialogQueue dialogQueue = DialogQueue.INSTANCE;
    private TutorialManager tutorialManager;
    /**
     * The fragment this activity last displayed, kept so onPause can dismiss it; set back to null
     * when the dialog reports its dismissal.
     */
    private BaseDialogFragment currentDialog = null;

    /**
     * Show next dialog
     */
    @Override
    public void showDialog(BaseDialogFragment dialog) {
        // Called by the queue with its head entry; the listener is set before show so the
        // fragment's dismissal and button callbacks reach this activity.
        currentDialog = dialog;
        currentDialog.setListener(BaseDialogActivity.this);
        currentDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Empties out dialog queue
     */
    protected void clearDialogQueue() {
        dialogQueue.clearQueue();
    }

    /**
     * Answers from the queue, not from currentDialog: the queue's head while its dialog-showing
     * flag is set, otherwise null.
     */
    protected BaseDialogFragment getCurrentDialog() {
        return dialogQueue.getCurrentDialog();
    }

    protected RequestQueue getRequestQueue() {
        return ((TabApplication) getApplication()).getRequestQueue();
    }

    /**
     * Lazily created, though onCreate already assigns one, so this only builds it when called
     * before onCreate.
     */
    protected TutorialManager getTutorialManager() {
        if (tutorialManager == null) {
            tutorialManager = new TutorialManager(this);
        }

        return tutorialManager;
    }

    /**
     * Shows at once only if the queue is started and nothing is showing; otherwise the dialog
     * waits until earlier ones are dismissed or the activity resumes.
     */
    protected void enqueueDialog(BaseDialogFragment dialogFragment) {
        dialogQueue.enqueue(dialogFragment);
    }

    /**
     * Subclasses return true to consume the back press themselves; see onBackPressed.
     */
    protected boolean isBackHandled() {
        return false;
    }

    private void showVenmoAuthError() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_venmo_auth_error, R.string.dialog_venmo_auth_error_message));
    }

    /**
     * Does nothing, without any dialog, when offline or when no refresh token is stored, unlike
     * launchVenmoAuth. The request is tagged with this activity so onDestroy can cancel it.
     */
    protected void submitVenmoTokenRequest() {
        if (((TabApplication) getApplication()).isNetworkConnected()) {
            String refreshToken = VenmoPrefs.getRefreshToken(this);
            if (!TextUtils.isEmpty(refreshToken)) {
                VenmoRequest.Builder venmoReq = new VenmoRequest.Builder(this)
                        .refreshWithToken(refreshToken)
                        .setResponseListener(new VenmoTokenHandler(getApplicationContext()))
                        .setErrorListener(new VenmoAuthCallback());

                getRequestQueue().add(venmoReq.build().setTag(this));
            }
        }
    }

    /**
     * Expects a view with id nav_bar in the current layout, so call it after the content view is
     * set.
     */
    protected void setNavBarLabels(int backLabelResId, int nextLabelResId) {
        NavigationBarHelper.bindNavigationButtons(findViewById(R.id.nav_bar), backLabelResId, nextLabelResId);
    }

    protected void showNoConnectionDialog() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_no_connection, R.string.dialog_no_connection_message));
    }

    /**
     * paymentMethod is a string resource id whose text is substituted into the message.
     */
    protected void showPaymentMethodUnavailable(int paymentMethod) {
        enqueueDialog(ConfirmDialogFragment.ofMessage(R.string.dialog_payment_method_unavailable,
                getString(R.string.dialog_payment_method_unavailable_message, getString(paymentMethod))));
    }

    protected void showServiceDownDialog() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_service_down, R.string.dialog_service_down_message));
    }

    /**
     * Request code 201 is the one onActivityResult matches; when offline, the no-connection dialog
     * is queued instead of starting the activity.
     */
    protected void launchVenmoAuth() {
        if (((TabApplication) getApplication()).isNetworkConnected()) {
            startActivityForResult(new Intent(this, VenmoAuthActivity.class), 201);
            overridePendingTransition(R.anim.home_overlay_fade_in, 0);
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Empty hook for subclasses, called after the refresh request fails.
     */
    protected void onVenmoRefreshFailed() {

    }

    /**
     * Empty hook for subclasses, reached both from result code 202 and after refreshed tokens are
     * saved.
     */
    protected void onVenmoAuthorized() {

    }

    /**
     * Forward slide transition; finish plays the mirrored slide so the two read as push and pop.
     */
    public void openActivity(Class cls) {
        startActivity(new Intent(BaseDialogActivity.this, cls));
        overridePendingTransition(R.anim.transition_slide_in_right, R.anim.transition_slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.transition_slide_in_left, R.anim.transition_slide_out_right);
    }

    /**
     * Show next dialog in queue, if there is any.
     */
    @Override
    public void onDialogDismissed(boolean dismissedByUser, boolean shouldPersist) {
        // The field is cleared first so onPause does not dismiss a dialog that is already gone.
        // The queue removes the head when the user dismissed it or it should not persist, then
        // shows the next one if started; a persisting dialog closed by onPause stays at the head
        // and is shown again on resume.
        currentDialog = null;
        dialogQueue.onDialogDismissed(dismissedByUser, shouldPersist);
    }

    @Override
    public void onActivityResult(int requestedCode, int resultCode, Intent intent) {
        // Only results for the auth activity launched with code 201 are handled; result codes
        // other than 202 and 203 are ignored.
        if (requestedCode == 201) {
            if (resultCode == 202) {
                onVenmoAuthorized();
            } else if (resultCode == 203) {
                showVenmoAuthError();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A showing tutorial consumes the back press first; after that, isBackHandled gives
        // subclasses a chance before the default behavior.
        if (tutorialManager != null && tutorialManager.isShowing()) {
            tutorialManager.handleBackPressed();
        } else if (!isBackHandled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashlyticsLogger.logActivityCreated(this);

        // Clears dialogs left in the shared queue by another activity; if one is still showing,
        // clearing is deferred until it is dismissed.
        dialogQueue.clearQueue();
        tutorialManager = new TutorialManager(this);

        DisplayUtils.setLayoutFullscreen(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, such as the token refresh, so Volley does
        // not deliver their responses to a destroyed activity.
        getRequestQueue().cancelAll(this);
    }

    @Override
    public void onPause() {
        // Stopping the queue before dismissing means the dismissal callback removes or keeps the
        // dialog but does not show the next one while paused.
        dialogQueue.stopQueue();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Restarts the queue with this activity as listener and shows the head dialog if there is
        // one; if the queue is already started, only the listener is swapped.
        dialogQueue.startQueue(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        CrashlyticsLogger.logActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CrashlyticsLogger.logActivityStopped(this);
    }

    @Override
    public void onDialogCancelled(DialogFragment dialog) {

    }

    @Override
    public void onPositiveClick(int titleResId) {
        // Dialogs are told apart by their title resource; only the no-connection dialog has a
        // positive action here, opening the wireless settings screen.
        switch (titleResId) {
            case R.string.dialog_no_connection:
                // If no activity can handle the settings intent, the exception is swallowed and
                // the click has no effect beyond closing the dialog.
                try {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception ignore) {
                }
                break;
        }
    }

    @Override
    public void onNegativeClick(int titleResId) {

    }

    /**
     * Receives a successful refresh response; once the superclass has saved the tokens, the
     * account is attached to the bill split session and the authorized hook runs.
     */
    public class VenmoTokenHandler extends VenmoAuthResponseListener {

        public VenmoTokenHandler(Context context) {
            super(context);
        }

        @Override
        protected void onTokensSaved() {
            BillSplitSession.INSTANCE.attachVenmoAccount(getApplicationContext());
            onVenmoAuthorized();
        }

    }

    /**
     * Error listener for the refresh request that also reports refresh outcomes to analytics.
     */
    private class VenmoAuthCallback extends VenmoErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Base error handling runs first; the subclass then reacts through
            // onVenmoRefreshFailed.
            super.onErrorResponse(error);

            onVenmoRefreshFailed();
        }

        @Override
        protected void onSuccess() {
            // Success is logged through the same call as failure, with a null error, while
            // onApiError passes the error it received.
            VenmoAnalytics.logRefreshTokenError(null);
        }

        @Override
        protected void onApiError(VenmoError venmoError) {
            VenmoAnalytics.logRefreshTokenError(venmoError);
        }

    }

}
