/*
 * Lets one payer, given by the intent's payer id, choose a payment method and a recipient, then
 * pay the full amount they owe. Clicking a method updates the recipient adapter, which calls back
 * onPayReady or onPayBlocked to turn the pay button on or off. The button needs two taps, and each
 * tap runs validation again, before submitPayment builds a Payment from the shared session
 * counter. Cash and method 2 finish at once. Venmo queues a request, and its response or error
 * callback either finishes with the payment or shows a dialog. confirmPending, venmoInFlight and
 * pendingVenmoPayment carry state between these callbacks.
 */
package com.synonia.tab.payments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.synonia.tab.BaseBillActivity;
import com.synonia.tab.ConfirmDialogFragment;
import com.synonia.tab.R;
import com.synonia.tab.Payment;
import com.synonia.tab.Person;
import com.synonia.tab.TotalsActivity;
import com.synonia.tab.analytics.VenmoAnalytics;
import com.synonia.tab.ui.LayerTypeAnimatorListener;
import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.venmo.VenmoErrorListener;
import com.synonia.tab.venmo.VenmoPrefs;
import com.synonia.tab.venmo.VenmoRequest;
import com.synonia.tab.views.ConfirmButtonView;
import com.synonia.tab.BillSplitSession;
import com.synonia.tab.venmo.VenmoError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseBillActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, PaymentRecipientAdapter.PaymentListener {
    private static final String TAG = PaymentActivity.class.getSimpleName();

    /**
     * Integer.MIN_VALUE marks a missing extra_payer_id, and onStart finishes the activity while it
     * keeps this value.
     */
    private int payerId = Integer.MIN_VALUE;
    private ListView recipientsList;
    private TextView unavailableMessage;
    private View selectMethodMessage;
    private View emptyMessageView;
    private ConfirmButtonView payButton;
    private View loadingOverlay;

    /**
     * True between the first and second tap on the pay button; onClick submits only while it is
     * set.
     */
    private boolean confirmPending;

    private View cashOption;
    /**
     * These availability flags are refreshed in onStart and only decide whether the unavailable
     * message shows; a method can still be chosen when its flag is false.
     */
    private boolean cashAvailable;
    private View venmoOption;
    private boolean venmoAvailable;
    private View squareCashOption;
    private boolean squareCashAvailable;

    private PaymentRecipientAdapter adapter;
    /**
     * Holds the payment while a Venmo token is requested again after a rejection, until
     * onVenmoAuthorized resends it or onVenmoRefreshFailed drops it.
     */
    private Payment pendingVenmoPayment;
    /**
     * Set when a Venmo request is queued and cleared by the response or the error callback. A
     * second send while it is set still goes out but is reported to Crashlytics.
     */
    private boolean venmoInFlight;

    /**
     * Starts the auth flow as a side effect when Venmo is not logged in, so callers just return
     * false and wait for onVenmoAuthorized.
     */
    private boolean checkVenmoAuthorized() {
        boolean venmoAuthed = VenmoPrefs.isLoggedIn(getApplicationContext());
        if (!venmoAuthed) {
            launchVenmoAuth();
        }

        return venmoAuthed;
    }

    /**
     * The checks run in order. A zero or negative amount owed fails for every method; after that,
     * only Venmo also needs a logged-in user and a recipient with a Venmo account. Each failure
     * queues its own dialog, so callers act only on true.
     */
    private boolean validatePayment() {
        Person payer = BillSplitSession.INSTANCE.people.findById(payerId);
        int method = adapter.getPaymentMethod();

        float payout = PayoutCalculator.getGrandTotalOwing(payer);
        if (payout <= 0) {
            showZeroAmountError();
            return false;
        }

        // Venmo
        if (method == 0) {
            if (!checkVenmoAuthorized()) {
                return false;
            }

            Person recipient = adapter.getSelectedRecipient();
            if (!recipient.hasVenmoAccount()) {
                showRecipientNotAuthed(recipient.getName());
                return false;
            }
        }

        return true;
    }

    /**
     * Setting the adapter back to -1 (no method) also clears its selected recipient, because the
     * method has changed.
     */
    private void resetMethodSelection() {
        cashOption.setSelected(false);
        venmoOption.setSelected(false);
        squareCashOption.setSelected(false);

        adapter.setPaymentMethod(-1);
    }

    private void startPayConfirm() {
        payButton.animateToConfirm();
        confirmPending = true;
    }

    private void stopPayConfirm() {
        payButton.animateToDefault();
        confirmPending = false;
    }

    private void submitPayment() {
        BillSplitSession session = BillSplitSession.INSTANCE;
        Person payer = session.people.findById(payerId);
        // The payer always pays the whole amount owed, which is passed to Payment as a string.
        String payout = PayoutCalculator.getGrandTotalOwing(payer).toString();
        // paymentCounter++ gives this payment the current counter value and advances the shared
        // session counter, so the next payment gets the following id.
        Payment payment = new Payment(
                session.paymentCounter++, payout, payerId, adapter.getSelectedRecipient().getUserId(), adapter.getPaymentMethod());

        // Only Venmo (0) waits on the network behind the loading overlay. Cash, method 2 and any
        // unknown method are recorded and returned at once.
        switch (payment.getMethod()) {
            case 0: // Venmo
                showLoadingOverlay();
                startVenmoPayment(payment);
                break;
            case 1: // cash
            case 2: // Square Cash
            default:
                finishWithPayment(payment);
                break;
        }
    }

    private void hideLoadingOverlay() {
        // Fades out over 150 ms and only then takes the overlay out of layout, leaving alpha at 0
        // for the next showLoadingOverlay.
        loadingOverlay.animate().setDuration(150).alpha(0f).setListener(new LayerTypeAnimatorListener(loadingOverlay) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.setAlpha(0f);
            }
        }).start();
    }

    /**
     * Ends a Venmo attempt that did not settle. It hides the overlay and clears the recipient,
     * which through the adapter's onPayBlocked disables the pay button.
     */
    private void handleVenmoResult(final Payment payment, VenmoError error) {
        hideLoadingOverlay();
        adapter.setSelectedRecipient(-1);

        // A payment error offers to authorise again, and a transient error with a message shows
        // that message. Anything else, including no error object at all, shows the generic failure
        // dialog.
        if (error != null) {
            if (error.isPaymentError()) {
                showVenmoPaymentAuthError();
            } else if (error.isTransientError() && !TextUtils.isEmpty(error.getMessage())) {
                showVenmoError(error);
            } else {
                showPaymentFailedDialog(payment);
            }
        } else {
            showPaymentFailedDialog(payment);
        }
    }

    private void showLoadingOverlay() {
        // Alpha starts at 0 so the fade always runs from transparent, and the overlay becomes
        // visible only once the animation starts.
        loadingOverlay.setAlpha(0f);
        loadingOverlay.animate().setDuration(150).alpha(1f).setListener(new LayerTypeAnimatorListener(loadingOverlay) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadingOverlay.setAlpha(1f);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * The payment is recorded on both payer and recipient before the result intent is built.
     * Result code RESULT_CODE_PAYMENT_COMPLETE carries the payer summary and payer name.
     */
    private void finishWithPayment(Payment payment) {
        BillSplitSession session = BillSplitSession.INSTANCE;
        Person payer = session.people.findById(payment.getPayerUserId());
        Person recipient = session.people.findById(payment.getRecipientUserId());
        // The same Payment object goes into the payer's sent list and the recipient's received
        // list, so both sides record one payment.
        payer.addPaymentSent(payment);
        recipient.addPaymentReceived(payment);

        // Clearing the method also clears the adapter's selection before the activity closes.
        resetMethodSelection();

        Intent result = new Intent();
        result.putExtra("result_payment_summary", payment.getPayerSummary(getResources()));
        result.putExtra("result_payer_name", session.people.findById(payment.getPayerUserId()).getName());
        setResult(TotalsActivity.RESULT_CODE_PAYMENT_COMPLETE, result);
        finish();

    }

    /**
     * Setting the click listener again also makes the view clickable on Android. Disabling removes
     * clickability and cancels a half-done two-tap confirm.
     */
    private void setPayEnabled(boolean enabled) {
        payButton.setEnabled(enabled);
        if (enabled) {
            payButton.setOnClickListener(this);
        } else {
            payButton.setClickable(false);
            if (confirmPending) {
                stopPayConfirm();
            }
        }
    }

    /**
     * Maps a method id to its option view; an id outside 0 to 2 matches no view and is ignored.
     */
    private void setMethodEnabled(int method, boolean enabled) {
        View option = null;
        switch (method) {
            case 1: // cash
                option = cashOption;
                break;
            case 0: // Venmo
                option = venmoOption;
                break;
            case 2: // Square Cash
                option = squareCashOption;
                break;
        }

        if (option != null) {
            option.setEnabled(enabled);
        }
    }

    private void setupMethodClicks() {
        // temporary payers can pay in cash
        cashOption.setOnClickListener(methodClickListener);

        Person payer = BillSplitSession.INSTANCE.people.findById(payerId);
        // Without a payer (onStart finishes the activity) only cash stays enabled.
        if (payer != null && !payer.isTemporary()) {
            // but not over Venmo or Square Cash
            venmoOption.setOnClickListener(methodClickListener);
            squareCashOption.setOnClickListener(methodClickListener);
        } else {
            // These two options get no click listener and are shown disabled, so a temporary or
            // missing payer can only choose cash.
            setMethodEnabled(0, false);
            setMethodEnabled(2, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        payerId = getIntent().getIntExtra("extra_payer_id", Integer.MIN_VALUE);

        cashOption = findViewById(R.id.payment_method_cash);
        venmoOption = findViewById(R.id.payment_method_venmo);
        squareCashOption = findViewById(R.id.payment_method_square_cash);

        recipientsList = (ListView) findViewById(R.id.recipients_list);
        selectMethodMessage = findViewById(R.id.recipients_list_select_method_message);
        emptyMessageView = findViewById(R.id.recipients_list_empty_message);

        unavailableMessage = (TextView) findViewById(R.id.payment_method_unavailable_message);
        payButton = (ConfirmButtonView) findViewById(R.id.button_pay);
        loadingOverlay = findViewById(R.id.loading_overlay);

        // This must run after the option views are found, since it attaches listeners to them and
        // disables some.
        setupMethodClicks();

        // Stays disabled until the adapter reports a selected recipient through onPayReady.
        payButton.setEnabled(false);
        // Building the adapter loads recipients at once while the method is still -1, so temporary
        // people are listed until a method is picked.
        adapter = new PaymentRecipientAdapter(this, this, payerId);
        recipientsList.setAdapter(adapter);
        recipientsList.setOnItemClickListener(this);

        selectMethodMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTracking();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Availability is read again on each start, but the message only changes at the next
        // method selection.
        if (payerId == Integer.MIN_VALUE) {
            finish();
        } else {
            // PaymentMethods reports Venmo as never available, so choosing Venmo always shows the
            // unavailable message.
            cashAvailable = PaymentMethods.isMethodAvailable(getApplicationContext(), 1);
            venmoAvailable = PaymentMethods.isMethodAvailable(getApplicationContext(), 0);
            squareCashAvailable = PaymentMethods.isMethodAvailable(getApplicationContext(), 2);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // slide the activity back down
        overridePendingTransition(R.anim.home_content_slide_on_top, R.anim.home_content_slide_off_bottom);
    }

    /**
     * Uses the method's display name in the message. For example, choosing cash while
     * cashAvailable is false puts the cash name into payment_method_unavailable. An available
     * method leaves the string null and hides the message.
     */
    private void updateMethodUnavailableMessage(int method) {
        String unavailableMessageString = null;
        if (method == 1 && !cashAvailable) {
            unavailableMessageString = getString(R.string.payment_method_cash);
        } else if (method == 0 && !venmoAvailable) {
            unavailableMessageString = getString(R.string.payment_method_venmo);
        } else if (method == 2 && !squareCashAvailable) {
            unavailableMessageString = getString(R.string.payment_method_square_cash);
        }

        if (!TextUtils.isEmpty(unavailableMessageString)) {
            unavailableMessage.setText(getString(R.string.payment_method_unavailable, unavailableMessageString));
            unavailableMessage.setVisibility(View.VISIBLE);
        } else {
            unavailableMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Only one option is highlighted at a time, because all three are cleared before the clicked
     * one is set. Any click, even on an unknown view, hides the prompt to pick a method.
     */
    private View.OnClickListener methodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cashOption.setSelected(false);
            venmoOption.setSelected(false);
            squareCashOption.setSelected(false);

            switch (v.getId()) {
                case R.id.payment_method_cash:
                    cashOption.setSelected(true);
                    selectPaymentMethod(1);
                    break;
                case R.id.payment_method_venmo:
                    venmoOption.setSelected(true);
                    selectPaymentMethod(0);
                    break;
                case R.id.payment_method_square_cash:
                    squareCashOption.setSelected(true);
                    selectPaymentMethod(2);
                    break;
                default:
                    break;
            }

            selectMethodMessage.setVisibility(View.GONE);
        }
    };

    /**
     * A changed method rebuilds the recipient list, so temporary people drop out for methods 0 and
     * 2 and any earlier selection is cleared.
     */
    private void selectPaymentMethod(int method) {
        adapter.setPaymentMethod(method);
        updateMethodUnavailableMessage(method);
    }

    @Override
    public void onPositiveClick(int titleResId) {
        super.onPositiveClick(titleResId);
        // Only the positive button of the auth-error dialog acts here, by starting Venmo auth
        // again; every other title falls through to the base class handling.
        switch (titleResId) {
            case R.string.dialog_venmo_payment_auth_error:
                launchVenmoAuth();
                break;
        }
    }

    @Override
    public void onNegativeClick(int titleResId) {
        super.onNegativeClick(titleResId);
        // Declining the payment-failed dialog closes the activity, and no payment is recorded on
        // this path.
        switch (titleResId) {
            case R.string.dialog_payment_failed:
                finish();
                break;
        }
    }

    /**
     * Shown when Venmo is chosen but the selected recipient has no Venmo account; the message
     * names that recipient.
     */
    public void showRecipientNotAuthed(final String username) {
        enqueueDialog(ConfirmDialogFragment.ofMessage(
                R.string.dialog_recipient_venmo_not_authed,
                getString(R.string.dialog_recipient_venmo_not_authed_message, username)
        ));
    }

    public void showZeroAmountError() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_payment_zero_amount,
                R.string.dialog_payment_zero_amount_message));
    }

    private void showVenmoError(VenmoError error) {
        enqueueDialog(ConfirmDialogFragment.ofMessage(R.string.dialog_venmo_payment_error,
                error.getMessage()));
    }

    private void showVenmoPaymentAuthError() {
        enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_venmo_payment_auth_error,
                R.string.dialog_venmo_payment_auth_error_message));
    }

    private void showPaymentFailedDialog(Payment payment) {
        // A null payment gives an empty summary and an empty name, which leads to the joiner
        // wording with no summary. A summary gets an " of " prefix so it reads as part of the
        // sentence.
        String payerSummary = payment != null ?
                payment.getPayerSummary(getResources()) : "";
        if (!TextUtils.isEmpty(payerSummary)) {
            payerSummary = " of " + payerSummary;
        }

        String payerName = payment != null ?
                BillSplitSession.INSTANCE.people.findById(payment.getPayerUserId()).getName() : "";

        String message;
        // Only the bill owner sees the payer's name, and only when a name was found.
        if (BillSplitSession.INSTANCE.isOwner() && !TextUtils.isEmpty(payerName)) {
            message = getResources().getString(
                    R.string.dialog_payment_failed_message_owner, payerName, payerSummary);
        } else {
            message = getResources().getString(R.string.dialog_payment_failed_message_joiner, payerSummary);
        }

        enqueueDialog(ConfirmDialogFragment.ofMessage(R.string.dialog_payment_failed,
                message));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no method chosen, the adapter clears the selection instead; for an inactive person
        // it keeps the previous one. Either way the result reaches this activity through
        // onPayReady or onPayBlocked.
        adapter.setSelectedRecipient(position);
    }

    @Override
    public void onClick(View v) {
        // The first tap validates and moves the button to confirm. The second tap validates again
        // and submits. The second tap always sends the button back to default, so a failed check
        // means starting again from the first tap.
        switch (v.getId()) {
            case R.id.button_pay:
                if (confirmPending) {
                    if (validatePayment()) {
                        submitPayment();
                        // Disabling right after submitting means further taps cannot submit again
                        // while a Venmo request is pending.
                        setPayEnabled(false);
                    }
                    stopPayConfirm();
                } else {
                    if (validatePayment()) {
                        startPayConfirm();
                    }
                }
                break;
        }
    }

    @Override
    public void onPayReady() {
        // A new selection cancels any pending confirm, so the two taps start over for the new
        // recipient.
        setPayEnabled(true);
        if (confirmPending) {
            stopPayConfirm();
        }
    }

    @Override
    public void onPayBlocked() {
        setPayEnabled(false);
    }

    @Override
    public void setEmptyMessageVisible(boolean visible) {
        emptyMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override // Venmo result
    protected void onVenmoRefreshFailed() {
        // A failed token refresh drops the held payment, so paying again after the dialog goes
        // back through validation and confirm.
        pendingVenmoPayment = null;
        showVenmoPaymentAuthError();
    }

    @Override // Venmo result
    protected void onVenmoAuthorized() {
        // A payment held after a rejection is resent directly, without the confirm taps. Otherwise
        // this was a fresh login, so the flow continues at the confirm step if the current choice
        // still validates.
        if (pendingVenmoPayment != null) {
            startVenmoPayment(pendingVenmoPayment);
            pendingVenmoPayment = null;
        } else {
            if (validatePayment()) {
                startPayConfirm();
            }
            Toast.makeText(this, R.string.add_venmo_confirmation, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDataUpdated() {
        // Guards against updates that arrive before onCreate has built the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void startVenmoPayment(final Payment payment) {
        if (venmoInFlight) {
            // The duplicate is only reported; the new request is still queued below.
            Exception exception = new Exception("Attempting Venmo payment while one is already inflight");
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        VenmoRequest.Builder builder = new VenmoRequest.Builder(this)
                .forPayment(payment)
                .setResponseListener(new VenmoResponseListener(payment))
                .setErrorListener(new VenmoPaymentCallback(payment));
        // The request is tagged with this activity, so the queue can pick out this activity's
        // requests by tag.
        getRequestQueue().add(builder.build().setTag(this));
        venmoInFlight = true;
    }

    private boolean isVenmoResultSettled(JSONObject venmoResult) {
        // Only data.payment.status equal to "settled" counts. A missing key, a non-object value or
        // a missing status all return false.
        if (venmoResult.has("data")) {
            try {
                JSONObject data = venmoResult.getJSONObject("data");
                if (data.has("payment")) {
                    JSONObject paymentData = data.getJSONObject("payment");

                    String paymentStatus = paymentData.getString("status");
                    return ((!TextUtils.isEmpty(paymentStatus)) && "settled".equals(paymentStatus));
                }
            } catch (JSONException e) {
                // treated as not settled
            }
        }

        return false;
    }

    private class VenmoResponseListener implements Response.Listener<JSONObject> {
        private final Payment payment;

        public VenmoResponseListener(Payment payment) {
            this.payment = payment;
        }

        @Override
        public void onResponse(JSONObject venmoResults) {
            // Cleared first, so neither branch leaves a request marked as in flight.
            venmoInFlight = false;

            // Any status other than settled is handled like a failure with no error object, which
            // shows the generic failure dialog.
            if (isVenmoResultSettled(venmoResults)) {
                VenmoAnalytics.logPaymentSuccess(payment);
                hideLoadingOverlay();

                finishWithPayment(payment);
            } else {
                VenmoAnalytics.logPaymentError(payment, null);
                handleVenmoResult(payment, null);
            }
        }
    }

    private class VenmoPaymentCallback extends VenmoErrorListener {
        private Payment payment;

        public VenmoPaymentCallback(Payment payment) {
            this.payment = payment;
        }

        @Override
        public void onErrorResponse(VolleyError networkError) {
            // The flag is cleared before the base listener handles the error.
            venmoInFlight = false;
            super.onErrorResponse(networkError);
        }

        /**
         * Reaching onSuccess here still shows the failure dialog and logs an error, because only
         * VenmoResponseListener records a payment.
         */
        @Override
        protected void onSuccess() {
            handleVenmoResult(payment, null);
            VenmoAnalytics.logPaymentError(payment, null);
        }

        @Override
        public void onApiError(VenmoError error) {
            VenmoAnalytics.logPaymentError(payment, error);

            // After a rejection, the payment is kept and a new token is requested; what happens
            // next depends on whether that token request succeeds.
            if (error.isPaymentRejected()) {
                pendingVenmoPayment = payment;
                submitVenmoTokenRequest();
            } else {
                handleVenmoResult(payment, error);
            }
        }
    }
}
