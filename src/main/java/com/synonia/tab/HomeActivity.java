/*
 * Hosts the home screen, where a user joins a shared bill by share id (typed or from a deeplink),
 * reopens a saved bill, emails a saved bill's summary, opens the options overlay and links or
 * unlinks a payment account. Each join shows a non-cancelable joining dialog and starts a
 * one-second timer. While joinReady is false, the network listeners park their bill JSON or error
 * code in fields, and the timer then replays whichever arrived. Once it is true they act on
 * arrival. Without a user id, a preflight request runs first and its callback re-enters the join.
 * Confirm dialogs report back through onPositiveClick and onNegativeClick, keyed by their title
 * resource.
 */
package com.synonia.tab;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.synonia.tab.api.ApiUrls;
import com.synonia.tab.payments.PaymentMethods;
import com.synonia.tab.request.BillsplitErrorListener;
import com.synonia.tab.request.BillsplitJsonRequest;
import com.synonia.tab.request.UserInfoResponseListener;
import com.synonia.tab.ui.BillJsonFormatter;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.ui.VersionComparator;
import com.synonia.tab.venmo.VenmoPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class HomeActivity extends BaseDialogActivity implements HomePrimaryFragment.HomePrimaryListener,
        HomeSecondaryFragment.SecondaryListener {

    /**
     * Progress dialog for the join in flight; showJoiningDialog replaces it and
     * dismissJoiningDialog closes it.
     */
    private UploadDialogFragment joiningDialog;
    /**
     * -1 means no error is parked; otherwise one of the codes handleErrorCode switches on (0, 404,
     * 409, 500 or 568).
     */
    private int pendingErrorCode = -1;
    /**
     * pendingBillId and pendingShareId come from onBillOpened and mark a saved-bill join;
     * deeplinkShareId is the last submitted share id, read by joinNewBill and by the join-error
     * retry.
     */
    private String pendingBillId, deeplinkShareId, pendingShareId;
    /**
     * Responses parked by BillResponseListener and ShareResponseListener until the join timer
     * fires; showJoiningDialog resets both to null.
     */
    private JSONObject pendingBillJson, pendingShareJson;
    /**
     * Summary JSON and bill name from SummaryListener, read when the summary dialog's positive
     * button emails the bill.
     */
    private Pair<JSONObject, String> savedBillSummary;
    /**
     * Timer task from the latest showJoiningDialog; onDialogCancelled removes it from handler.
     */
    private Runnable timeoutRunnable;
    private Handler handler = new Handler();
    /**
     * False until a join timer fires with nothing parked; when true, listeners handle results
     * immediately instead of parking them.
     */
    private boolean joinReady = false;
    /**
     * Builds request bodies; created in onCreate, so every request-building method needs onCreate
     * to have run.
     */
    private AnalyticsBuilder requestBuilder;

    /**
     * Returns true whenever the deeplink bundle is non-empty, even if neither key matched, so
     * onResume then skips the update check. Removing the extra keeps a later onResume from joining
     * or reporting the same deeplink again.
     */
    private boolean handleDeeplink() {
        Bundle deeplinkParams = getIntent().getBundleExtra("extra_deeplink_params");
        if (deeplinkParams != null && !deeplinkParams.isEmpty()) {
            if (deeplinkParams.containsKey("extra_deeplink_share_id")) {
                onShareIdSubmitted(deeplinkParams.getString("extra_deeplink_share_id"));
            } else if (deeplinkParams.getBoolean("extra_deeplink_share_id_invalid", false)) {
                showBillNotFound();
            }
            // Deeplink handled, clear!
            getIntent().removeExtra("extra_deeplink_params");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The primary fragment is added only on a fresh start, because after recreation the fragment
     * manager restores it and a second add would stack a duplicate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        DisplayUtils.setLayoutFullscreen(this);

        requestBuilder = new AnalyticsBuilder(getApplicationContext());

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.home_overlay, new HomePrimaryFragment(),
                    HomePrimaryFragment.primaryTag)
                    .commit();
        }

        getTutorialManager().inflateOverlay();
    }

    /**
     * Shows the update dialog at most once per latest version. Example: latest "2.1", last
     * notified "2.0", and the comparator reports "2.1" newer than the running version: the dialog
     * is enqueued and "2.1" is stored, so the next resume finds the versions equal and stays
     * quiet.
     */
    private void checkForUpdate() {
        String latestVersionString = PrefsStore.INSTANCE.getLatestAppVersion(getApplicationContext());
        String lastNotifiedVersionString = PrefsStore.INSTANCE.getLastNotifiedUpdateVersion(getApplicationContext());

        final String currentVersionString = TabApplication.getVersionName();

        if (VersionComparator.isVersionNewer(latestVersionString, currentVersionString) &&
                !lastNotifiedVersionString.equals(latestVersionString)) {
            showUpdateAvailable();
            PrefsStore.INSTANCE.setLastNotifiedUpdateVersion(getApplicationContext(), latestVersionString);
        }
    }

    @Override
    public void onPause() {
        // Saving before super.onPause keeps the session on disk whenever the screen leaves the
        // foreground.
        BillSplitSession.INSTANCE.save(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A handled deeplink takes the place of the update prompt on this resume.
        if (!handleDeeplink()) {
            checkForUpdate();
        }
    }

    /**
     * Clearing pendingBillId and pendingShareId makes a later join-error retry take the new-bill
     * path.
     */
    private void clearPendingJoin() {
        // Pops the overlay pushed by showOptionsOverlay or showSavedBillsOverlay, which restores
        // the primary fragment.
        getSupportFragmentManager().popBackStack();

        pendingBillId = null;
        pendingShareId = null;
    }

    /**
     * Clears parked results, shows the dialog and arms the 1000 ms timer. The timer checks bill
     * JSON first, then share JSON, then an error code. For example, a share response parked at 300
     * ms is applied at 1000 ms with the shareId given here. If nothing has arrived yet, joinReady
     * is set so the listeners take over.
     */
    private void showJoiningDialog(final String shareId) {
        // A joining dialog still shown, as when a preflight comes before the join, gives way.
        dismissJoiningDialog();
        pendingBillJson = null;
        pendingShareJson = null;
        pendingErrorCode = -1;
        joiningDialog = UploadDialogFragment.newInstance(R.string.dialog_joining,
                R.string.dialog_joining_message);
        joiningDialog.show(getFragmentManager(), "joiningdialog");
        joiningDialog.setCancelable(false);

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pendingBillJson != null) {
                    joinFromBillJson(pendingBillJson);
                } else if (pendingShareJson != null) {
                    applyBillData(pendingShareJson, shareId);
                } else if (pendingErrorCode != -1) {
                    handleErrorCode(pendingErrorCode);
                } else {
                    joinReady = true;
                }
            }
        };
        // onDialogCancelled removes timeoutRunnable from this handler.
        handler = new Handler();
        handler.postDelayed(timeoutRunnable, 1000);
    }

    /**
     * The empty share id only reaches applyBillData through pendingShareJson, which only
     * ShareResponseListener sets; joinNewBill uses BillResponseListener instead.
     */
    @Override
    public void onShareIdSubmitted(final String shareId) {
        deeplinkShareId = shareId;

        if (((TabApplication) getApplication()).isNetworkConnected()) {
            showJoiningDialog("");
            joinNewBill();
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Replaces the primary fragment under the shared secondary tag and adds the change to the back
     * stack, so a pop or back press brings the primary fragment back.
     */
    private void showOptionsOverlay() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.home_content_slide_on_bottom, R.anim.home_content_slide_off_top,
                    R.anim.home_content_slide_on_top, R.anim.home_content_slide_off_bottom);

        transaction.replace(R.id.home_overlay, new HomeOptionsFragment(),
                HomeSecondaryFragment.secondaryTag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same transaction as showOptionsOverlay, with the saved-bills list as the overlay.
     */
    private void showSavedBillsOverlay() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.home_content_slide_on_bottom, R.anim.home_content_slide_off_top,
                R.anim.home_content_slide_on_top, R.anim.home_content_slide_off_bottom);

        transaction.replace(R.id.home_overlay, new SavedBillsFragment(),
                HomeSecondaryFragment.secondaryTag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRemoveVenmoRequested() {
        showRemoveVenmoPrompt();
    }

    @Override
    public void onPrimaryResumed() {
        getTutorialManager().showNextTutorial();
    }

    @Override
    public void onSavedBillsClicked() {
        showSavedBillsOverlay();
    }

    /**
     * The owner flag picks the re-enter or join prompt; both prompts' positive buttons lead to
     * joinSavedBill, which needs the ids stored here.
     */
    @Override
    public void onBillOpened(String billsplitId, String shareId, boolean isOwner) {
        pendingBillId = billsplitId;
        pendingShareId = shareId;

        showSavedBillPrompt(isOwner);
    }

    /**
     * Closes home; the finish override adds the fade-out.
     */
    @Override
    public void onNewBillClicked() {
        finish();
    }

    /**
     * Needs both pendingBillId and pendingShareId; otherwise the join error dialog is shown. Without
     * a user id, a preflight request runs first and RetryJoinCallback calls this method again once
     * the session is saved.
     */
    private void joinSavedBill() {
        if (((TabApplication) getApplication()).isNetworkConnected()) {
            if (pendingBillId != null && pendingShareId != null) {
                showJoiningDialog(pendingShareId);

                // With a user id the bill is fetched at once by PUT, and ShareResponseListener
                // carries pendingShareId into applyBillData.
                if (BillSplitSession.INSTANCE.hasUserId()) {
                    BillsplitJsonRequest shareRequest = new BillsplitJsonRequest(
                            Request.Method.PUT,
                            ApiUrls.getBillSplitUrl(),
                            requestBuilder.buildBillsplitRequest(pendingBillId),
                            new ShareResponseListener(pendingShareId),
                            new JoinCallback());
                    getRequestQueue().add(shareRequest);
                } else {
                    // RetryJoinCallback re-enters this method after the preflight, which calls
                    // showJoiningDialog again, dismissing the current dialog and restarting the
                    // timer.
                    BillsplitJsonRequest preflightRequest =
                            new BillsplitJsonRequest(
                                    ApiUrls.getPreflightUrl(),
                                    requestBuilder.buildUserDataRequest(),
                                    new RetryJoinCallback(),
                                    new JoinCallback());
                    getRequestQueue().add(preflightRequest);
                }
            } else {
                showJoinError();
            }
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Connectivity is checked by onShareIdSubmitted before the first call. Unlike joinSavedBill,
     * this does not reopen the joining dialog, so a retry after preflight keeps the first timer.
     */
    private void joinNewBill() {
        if (BillSplitSession.INSTANCE.hasUserId()) {
            BillsplitJsonRequest shareRequest = new BillsplitJsonRequest(Request.Method.PUT,
                    ApiUrls.getBillSplitUrl(),
                    requestBuilder.buildShareRequest(deeplinkShareId),
                    new BillResponseListener(),
                    new JoinCallback());
            getRequestQueue().add(shareRequest);
        } else {
            BillsplitJsonRequest preflightRequest =
                    new BillsplitJsonRequest(
                            ApiUrls.getPreflightUrl(),
                            requestBuilder.buildUserDataRequest(),
                            new RetryNewBillCallback(),
                            new JoinCallback());
            getRequestQueue().add(preflightRequest);
        }
    }

    /**
     * The dialog is dismissed before any outcome. Code 0 from onUnknownError falls to the default
     * branch and gets the same join error as 500.
     */
    private void handleErrorCode(int code) {
        dismissJoiningDialog();

        switch (code) {
            case 404:
                showBillNotFound();
                break;
            case 409:
                showBillceptionError();
                break;
            case 500:
                showJoinError();
                break;
            case 568:
                showServiceDownDialog();
                break;
            default:
                showJoinError();
        }
    }

    /**
     * Fills the session from the bill JSON, caches and saves it, then opens BillActivity. A
     * missing key jumps to the join error dialog; fields already written before that key stay in
     * the session.
     */
    private void openBill(final JSONObject billJson) {
        dismissJoiningDialog();

        try {
            BillSplitSession.INSTANCE.billSplitId = billJson.getString("billsplit_id");
            FirebaseCrashlytics.getInstance().setCustomKey("billsplit_id", BillSplitSession.INSTANCE.billSplitId);

            BillSplitSession.INSTANCE.mergeRemoteUpdate(
                    billJson.getJSONArray("people"),
                    billJson.getJSONArray("items"));

            BillSplitSession.INSTANCE.applyBirthdayPeople(billJson.getJSONArray("birthday_people"));

            BillSplitSession.INSTANCE.totals = new BillAmounts(billJson.getJSONObject("other_amounts"));
            BillSplitSession.INSTANCE.saveToCache(getApplicationContext());

            HomePrimaryFragment fragment = getPrimaryFragment();
            if (fragment != null) {
                // Flags the primary fragment so its join section resets once the bill screen is
                // left.
                fragment.setJoinResetPending(true);
            }

            BillSplitSession.INSTANCE.save(getApplicationContext());
            openActivity(BillActivity.class);
        } catch (JSONException e) {
            showJoinError();
        }
    }

    /**
     * Used when a share id is known. It rebuilds the people list and items from the JSON before
     * openBill merges the same arrays, and stores the share id in the session.
     */
    private void applyBillData(final JSONObject billJson, String shareId) {
        BillSplitSession.INSTANCE.shareId = shareId;

        // Copy over person list
        try {
            JSONArray sharePeople = billJson.getJSONArray("people");

            BillSplitSession.INSTANCE.people = new PersonList(sharePeople, false).moveOthersLast();

            // Copy over items
            JSONArray shareItems = billJson.getJSONArray("items");
            BillSplitSession.INSTANCE.addItems(shareItems);

            // Assign items to people
            BillSplitSession.INSTANCE.assignItemsToPeople(sharePeople);

            if (BillSplitSession.INSTANCE.isOwner()) {
                // Example: adHocCounter 5 with 2 temporary people becomes 3.
                BillSplitSession.INSTANCE.adHocCounter -=
                        BillSplitSession.INSTANCE.people.countTemporary();
            }

            // Example: a paymentCounter of 1 with 4 selected items becomes 5.
            BillSplitSession.INSTANCE.paymentCounter += BillSplitSession.INSTANCE.countSelectedItems();

            BillSplitSession.INSTANCE.runningBatteryDelta = billJson.getString("battery_delta");
            BillSplitSession.INSTANCE.runningPollingDuration = billJson.getInt("polling_duration");
        } catch (JSONException e) {
        }

        // Attach venmo account
        BillSplitSession.INSTANCE.attachVenmoAccount(getApplicationContext());

        // Open!
        openBill(billJson);
    }

    /**
     * A bill found in the saved list is joined with its stored share id through applyBillData; any
     * other bill goes straight to openBill.
     */
    private void joinFromBillJson(final JSONObject billJson) {
        ShareRecord savedBill = findSavedBill(billJson);
        if (savedBill != null) {
            applyBillData(billJson, savedBill.getShareId());
        } else {
            openBill(billJson);
        }
    }

    /**
     * Returns null when billsplit_id is missing; otherwise it returns the saved list's lookup
     * result.
     */
    private ShareRecord findSavedBill(final JSONObject billJson) {
        try {
            String billSplitId = billJson.getString("billsplit_id");
            return PrefsStore.INSTANCE.getSavedBills(getApplicationContext())
                    .findByBillsplitId(billSplitId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Closing the overlay also drops any pending saved-bill join.
     */
    @Override
    public void onSecondaryClosed() {
        clearPendingJoin();
    }

    /**
     * Refreshes the overlay's account display, if one is showing, before the confirmation toast.
     */
    @Override
    protected void onVenmoAuthorized() {
        HomeSecondaryFragment fragment = getSecondaryFragment();

        if (fragment != null) {
            fragment.onVenmoAccountChanged();
        }

        Toast.makeText(this, R.string.add_venmo_confirmation, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAddVenmoRequested() {
        // Authorization starts only when PaymentMethods reports method 0 available; otherwise a
        // dialog names the payment method as unavailable.
        if (PaymentMethods.isMethodAvailable(getApplicationContext(), 0)) {
            launchVenmoAuth();
        } else {
            showPaymentMethodUnavailable(R.string.payment_method_venmo);
        }
    }

    @Override
    public void onOptionsClicked() {
        showOptionsOverlay();
    }

    /**
     * reference is the resource id that the matching show method passed as the dialog's first
     * argument.
     */
    @Override
    public void onPositiveClick(int reference) {
        super.onPositiveClick(reference);

        switch (reference) {
            case R.string.dialog_bill_not_found:
                HomePrimaryFragment fragment = getPrimaryFragment();
                if (fragment != null) {
                    fragment.focusShareIdField();
                }
                break;
            case R.string.dialog_join_saved_bill:
            case R.string.dialog_reenter_saved_bill:
                joinSavedBill();
                break;
            case R.string.dialog_join_bill_error:
                // Retries the same kind of join that failed. The pending saved-bill fields are set
                // only by onBillOpened. Both go through the joining dialog, whose timer applies
                // the answer.
                if (pendingBillId != null && pendingShareId != null) {
                    joinSavedBill();
                } else {
                    onShareIdSubmitted(deeplinkShareId);
                }
                break;
            case R.string.dialog_join_bill_billception:
                HomePrimaryFragment primary = getPrimaryFragment();
                if (primary != null) {
                    primary.hideJoinSection();
                }
                break;
            // Nothing is sent unless SummaryListener has stored a summary. The body is the
            // formatted bill JSON, and the bill name goes in the subject.
            case R.string.dialog_saved_bill_summary:
                if (savedBillSummary != null) {
                    String bodyText = BillJsonFormatter.format(savedBillSummary.first);
                    bodyText += "\n\n\nTab - The simple bill splitter! Get it at http://billsplitter.example/";

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your bill from " + savedBillSummary.second + ", split with Tab!");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    startActivity(Intent.createChooser(emailIntent, "Email bill summary via..."));
                }
                break;
            // Opens the app's store listing.
            case R.string.dialog_update_available:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.synonia.tab"));
                startActivity(intent);
                break;
            // Clears the stored payment session and refreshes the overlay before the confirmation
            // toast.
            case R.string.dialog_remove_venmo:
                VenmoPrefs.clearSession(getApplicationContext());

                HomeSecondaryFragment secondary = getSecondaryFragment();
                if (secondary != null) {
                    secondary.onVenmoAccountChanged();
                }

                Toast.makeText(this, R.string.remove_venmo_confirmation, Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }

    /**
     * Declining a join drops the pending ids, so a later join-error retry takes the new-bill path.
     * Declining the summary drops the stored response.
     */
    @Override
    public void onNegativeClick(int reference) {
        super.onNegativeClick(reference);

        switch (reference) {
            case R.string.dialog_join_saved_bill:
            case R.string.dialog_reenter_saved_bill:
                pendingBillId = null;
                pendingShareId = null;
                break;
            case R.string.dialog_saved_bill_summary:
                savedBillSummary = null;
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation with a fade-out.
        overridePendingTransition(0, R.anim.home_overlay_fade_out);
    }

    /**
     * Returns true in every branch. With an overlay showing, clearPendingJoin pops it; with
     * neither fragment found, nothing happens.
     */
    @Override
    public boolean isBackHandled() {
        HomePrimaryFragment primaryFragment = getPrimaryFragment();
        HomeSecondaryFragment secondaryFragment = getSecondaryFragment();

        // When the primary fragment does not consume back, the activity finishes with result code
        // RESULT_HOME_CLOSED.
        if (primaryFragment != null) {
            if (!primaryFragment.onBackPressed()) {
                setResult(CameraActivity.RESULT_HOME_CLOSED);
                finish();
            }
        } else if (secondaryFragment != null) {
            clearPendingJoin();
        }

        return true;
    }

    /**
     * Cancelling the joining dialog stops the timer and cancels queued requests tagged
     * "BillsplitJsonObjectRequest", so no parked or late result opens a bill.
     */
    @Override
    public void onDialogCancelled(DialogFragment fragment) {
        if (fragment instanceof UploadDialogFragment) {
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            getRequestQueue().cancelAll("BillsplitJsonObjectRequest");
        }
    }

    /**
     * Does nothing before the first joining dialog has been shown.
     */
    private void dismissJoiningDialog() {
        if (joiningDialog != null) {
            joiningDialog.dismiss();
        }
    }

    /**
     * Returns null unless the fragment exists and reports isAdded, so every caller
     * null-checks.
     */
    private HomePrimaryFragment getPrimaryFragment() {
        HomePrimaryFragment fragment = (HomePrimaryFragment) getSupportFragmentManager()
                .findFragmentByTag(HomePrimaryFragment.primaryTag);

        if (fragment != null && fragment.isAdded()) {
            return fragment;
        }

        return null;
    }

    /**
     * Both overlays share the secondary tag, so this returns whichever one is showing, or null.
     */
    private HomeSecondaryFragment getSecondaryFragment() {
        HomeSecondaryFragment fragment = (HomeSecondaryFragment) getSupportFragmentManager()
                .findFragmentByTag(HomeSecondaryFragment.secondaryTag);

        if (fragment != null && fragment.isAdded()) {
            return fragment;
        }

        return null;
    }

    /**
     * The summary dialog appears at once with an empty message. SummaryListener fills it in;
     * ErrorListener dismisses it and shows a toast.
     */
    @Override
    public void onBillSelected(final String billsplitId, final String name) {
        if (((TabApplication) getApplication()).isNetworkConnected()) {
            showSavedBillSummary(name);
            BillsplitJsonRequest itemRequest = new BillsplitJsonRequest(
                    ApiUrls.getBillSplitItemUrl(billsplitId),
                    null, 1,
                    new SummaryListener(name),
                    new ErrorListener());
            getRequestQueue().add(itemRequest);
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Each show method queues a confirm dialog whose first resource id is the reference that
     * onPositiveClick and onNegativeClick switch on.
     */
    public void showBillNotFound() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_bill_not_found, R.string.dialog_bill_not_found_message));
    }

    public void showBillceptionError() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_join_bill_billception, R.string.dialog_join_bill_billception_message));
    }

    public void showJoinError() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_join_bill_error, R.string.dialog_join_bill_error_message));
    }

    public void showSavedBillPrompt(boolean reentering) {
        if (reentering) {
            enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_reenter_saved_bill, R.string.dialog_reenter_saved_bill_message));
        } else {
            enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_join_saved_bill, R.string.dialog_join_saved_bill_message));
        }
    }

    public void showRemoveVenmoPrompt() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_remove_venmo, R.string.dialog_remove_venmo_message));
    }

    public void showSavedBillSummary(String billName) {
        // The message starts empty and SummaryListener sets it from the response.
        enqueueDialog(ConfirmDialogFragment.create(R.string.dialog_saved_bill_summary, billName, "", true, true));
    }

    public void showUpdateAvailable() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_update_available, R.string.dialog_update_available_message));
    }

    /**
     * Bill JSON from joinNewBill is parked until the timer or handled at once, through
     * joinFromBillJson.
     */
    private class BillResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            if (joinReady) {
                joinFromBillJson(response);
            } else {
                pendingBillJson = response;
            }
        }
    }

    /**
     * Holds the share id captured when the request was built, so the response is applied under
     * that id even if pendingShareId changes.
     */
    private class ShareResponseListener implements Response.Listener<JSONObject> {
        private String shareId;

        public ShareResponseListener(final String shareId) {
            this.shareId = shareId;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (joinReady) {
                applyBillData(response, shareId);
            } else {
                pendingShareJson = response;
            }
        }
    }

    /**
     * Maps each error kind to a code for handleErrorCode. Example: a 404 at 200 ms is parked, and
     * at 1000 ms the timer shows bill-not-found.
     */
    private class JoinCallback extends BillsplitErrorListener {

        @Override
        public void onUnknownError() {
            if (joinReady) {
                handleErrorCode(0);
            } else {
                pendingErrorCode = 0;
            }
        }

        @Override
        public void onConflict() {
            if (joinReady) {
                handleErrorCode(409);
            } else {
                pendingErrorCode = 409;
            }
        }

        @Override
        public void onNotFound() {
            if (joinReady) {
                handleErrorCode(404);
            } else {
                pendingErrorCode = 404;
            }
        }

        @Override
        public void onServerError() {
            if (joinReady) {
                handleErrorCode(500);
            } else {
                pendingErrorCode = 500;
            }
        }

        @Override
        public void onCustomError() {
            if (joinReady) {
                handleErrorCode(568);
            } else {
                pendingErrorCode = 568;
            }
        }
    }

    /**
     * A parse failure is treated as 500 and gives the join error dialog. After the session is
     * saved, joinSavedBill runs again and takes the PUT branch once a user id is present.
     */
    private class RetryJoinCallback extends UserInfoResponseListener {

        public RetryJoinCallback() {
            super(HomeActivity.this.getApplicationContext());
        }

        @Override
        public void onParseError() {
            if (joinReady) {
                handleErrorCode(500);
            } else {
                pendingErrorCode = 500;
            }
        }

        @Override
        public void onSessionSaved() {
            joinSavedBill();
        }
    }

    /**
     * Same as RetryJoinCallback, but it resumes the new-bill join.
     */
    private class RetryNewBillCallback extends UserInfoResponseListener {

        public RetryNewBillCallback() {
            super(HomeActivity.this.getApplicationContext());
        }

        @Override
        public void onParseError() {
            if (joinReady) {
                handleErrorCode(500);
            } else {
                pendingErrorCode = 500;
            }
        }

        @Override
        public void onSessionSaved() {
            joinNewBill();
        }
    }

    private class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only a confirm dialog, the summary, is dismissed; the toast shows either way.
            DialogFragment fragment = getCurrentDialog();
            if (fragment instanceof ConfirmDialogFragment) {
                fragment.dismiss();
            }


            Toast.makeText(HomeActivity.this, R.string.saved_bill_summary_error_unable_to_load,
                    Toast.LENGTH_SHORT).show();
        }

    }

    private class SummaryListener implements Response.Listener<JSONObject> {

        private final String billName;

        public SummaryListener(final String name) {
            billName = name;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The summary is stored and then cleared if the current dialog is no longer a confirm
            // dialog, as when it was closed before the response arrived.
            BaseDialogFragment fragment = getCurrentDialog();
            savedBillSummary = new Pair<>(response, billName);
            if (fragment instanceof ConfirmDialogFragment) {
                ((ConfirmDialogFragment)fragment).setMessageFromJson(response);
            } else {
                savedBillSummary = null;
            }
        }
    }
}
