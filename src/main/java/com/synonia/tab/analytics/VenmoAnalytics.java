/*
 * Reports Venmo authorization, token-refresh and payment outcomes to Firebase Analytics. Each
 * public method picks an event name and passes fixed arguments to logEvent, which builds one
 * Bundle with the category "venmo", the optional amount and message, and a value of 1. Error
 * events carry VenmoError.toString(), which gives "code message", and carry no message when the
 * error is null. Payment events read the shared BillSplitSession singleton to tag the amount with
 * the current bill split id.
 */
package com.synonia.tab.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.Payment;
import com.synonia.tab.TabApplication;
import com.synonia.tab.venmo.VenmoError;
import com.google.firebase.analytics.FirebaseAnalytics;

public class VenmoAnalytics {
    private static final String EVENT_REFRESH_TOKEN_ERROR = "refresh_token_error";
    private static final String EVENT_AUTH_SUCCESS = "auth_success";
    private static final String EVENT_AUTH_ERROR = "auth_error";
    private static final String EVENT_AUTH_DENIED = "auth_denied";
    private static final String EVENT_PAYMENT_SUCCESS = "payment_success";
    private static final String EVENT_PAYMENT_ERROR = "payment_error";

    private static final String PARAM_CATEGORY = "category";
    private static final String VALUE_CATEGORY_VENMO = "venmo";

    private static final String PARAM_AMOUNT = "amount";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_VALUE = "value";

    /**
     * Empty or null amount and message are left out of the bundle rather than sent as empty
     * strings, so success events carry only category and value.
     */
    private static void logEvent(String event, String category, String amount, String message, long value) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TabApplication.getAppContext());

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CATEGORY, category);
        if (!TextUtils.isEmpty(amount)) {
            bundle.putString(PARAM_AMOUNT, amount);
        }
        if (!TextUtils.isEmpty(message)) {
            bundle.putString(PARAM_MESSAGE, message);
        }
        bundle.putLong(PARAM_VALUE, value);

        analytics.logEvent(event, bundle);
    }

    /**
     * Returns " (id)" when the session has a bill split id and "" otherwise, so split id abc gives
     * the suffix " (abc)".
     */
    private static String getBillSplitSuffix() {
        BillSplitSession session = BillSplitSession.INSTANCE;
        if (!TextUtils.isEmpty(session.billSplitId)) {
            return " (" + session.billSplitId + ")";
        }

        return "";
    }

    /**
     * A null error yields a null message, which logEvent then drops from the bundle.
     */
    public static void logRefreshTokenError(VenmoError error) {
        logEvent(
                EVENT_REFRESH_TOKEN_ERROR,
                VALUE_CATEGORY_VENMO,
                "",
                error != null ? error.toString() : null,
                1
        );
    }

    public static void logAuthSuccess() {
        logEvent(
                EVENT_AUTH_SUCCESS,
                VALUE_CATEGORY_VENMO,
                "",
                "",
                1
        );
    }

    public static void logAuthError(VenmoError error) {
        logEvent(
                EVENT_AUTH_ERROR,
                VALUE_CATEGORY_VENMO,
                "",
                error != null ? error.toString() : null,
                1
        );
    }

    public static void logAuthDenied() {
        logEvent(
                EVENT_AUTH_DENIED,
                VALUE_CATEGORY_VENMO,
                "",
                "",
                1
        );
    }

    /**
     * The amount parameter is the payment amount followed by the split suffix, so an amount of
     * 12.50 in split abc is sent as "12.50 (abc)".
     */
    public static void logPaymentSuccess(Payment payment) {
        logEvent(
                EVENT_PAYMENT_SUCCESS,
                VALUE_CATEGORY_VENMO,
                payment.getAmount() + getBillSplitSuffix(),
                "",
                1
        );
    }

    public static void logPaymentError(Payment payment, VenmoError error) {
        logEvent(
                EVENT_PAYMENT_ERROR,
                VALUE_CATEGORY_VENMO,
                payment.getAmount() + getBillSplitSuffix(),
                error != null ? error.toString() : null,
                1
        );
    }
}
