/*
 * Builds Volley JSON requests to the Venmo API, whose base URL comes from string resources. The
 * Builder collects a URL, an optional JSON body, listeners and a payment flag, and build() hands
 * them to the constructor, which sends GET when the body is null and POST otherwise. Each of
 * authorizeWithCode, refreshWithToken, forPayment and forCurrentUser appends its path to the same
 * url field, so a builder should get only one of them; a second call would join two paths into one
 * URL.
 */
package com.synonia.tab.venmo;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.Payment;
import com.synonia.tab.Person;
import com.synonia.tab.PrefsStore;
import com.synonia.tab.R;
import com.synonia.tab.ui.CurrencyFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoRequest extends JsonObjectRequest {
    private static final String TAG = VenmoRequest.class.getSimpleName();

    public VenmoRequest(String url, JSONObject requestBody, Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener, boolean payment) {
        // Only forCurrentUser leaves the body null, so it is the only builder path that sends a
        // GET.
        super(requestBody == null ? Request.Method.GET : Request.Method.POST, url, requestBody, responseListener, errorListener);

        // Payments use their own retry policy
        if (payment) {
            // The policy replaces Volley's default, so a payment POST gets a 10 second timeout and
            // is not resent after it fails.
            this.setRetryPolicy(new VenmoRetryPolicy());
        }
    }

    private class VenmoRetryPolicy extends DefaultRetryPolicy {
        public VenmoRetryPolicy() {
            // Arguments are the initial timeout in milliseconds, the maximum retries and the
            // backoff multiplier; with zero retries the multiplier never takes effect.
            super(10000, 0, 1.0F);
        }
    }

    public static class Builder {
        private String url = "";
        private JSONObject body;
        private Context context;
        private Response.Listener<JSONObject> responseListener;
        private Response.ErrorListener errorListener;
        private boolean hasPayment;

        public Builder(Context context) {
            this.context = context;

            // Builder methods append their path and query to this base, e.g. base + "/payments".
            this.url = context.getString(R.string.venmo_api_base_url);
        }

        /**
         * Exchanges an OAuth authorization code for an access token with a POST to
         * /oauth/access_token that carries the client credentials and the code.
         */
        public Builder authorizeWithCode(String code) {
            this.url += "/oauth/access_token";

            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("client_id", "YOUR_VENMO_CLIENT_ID");
                requestBody.put("client_secret", "YOUR_VENMO_CLIENT_SECRET");
                requestBody.put("code", code);

            } catch (JSONException e) {
                // A failed put is only reported to Crashlytics; the body is still sent with
                // whatever fields were added before the failure.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            this.body = requestBody;

            return this;
        }

        public VenmoRequest build() {
            VenmoRequest request = new VenmoRequest(url, body, this.responseListener, this.errorListener, hasPayment);
            return request;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder forPayment(Payment payment) {
            this.url += "/payments";

            // The recipient is looked up in the shared session's people by the payment's recipient
            // id, and that person's Venmo id becomes user_id.
            Person venmoRecipient = BillSplitSession.INSTANCE.people.findById(payment.getRecipientUserId());

            PrefsStore prefs = PrefsStore.INSTANCE;
            ArrayList<String> notes = prefs.getVenmoPaymentNotes(context.getApplicationContext());
            String note;
            // When notes are saved, one is picked at random: three notes give nextInt(3), an index
            // from 0 to 2. A null or empty list falls back to the default note string.
            if (notes != null && notes.size() > 0) {
                note = notes.get(new Random().nextInt(notes.size()));
            } else {
                note = context.getString(R.string.payment_note_default);
            }
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("access_token", VenmoPrefs.getAccessToken(context));
                requestBody.put("user_id", venmoRecipient.getVenmoData().getId());
                requestBody.put("note", note);
                // The amount is sent as the string that CurrencyFormatter.formatRounded produces.
                requestBody.put("amount", CurrencyFormatter.formatRounded(payment.getAmount()));

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            this.body = requestBody;

            // Only this method sets the flag, so only payment requests get VenmoRetryPolicy.
            this.hasPayment = true;

            return this;
        }

        /**
         * Uses the same endpoint as authorizeWithCode, but trades a refresh token for a new access
         * token.
         */
        public Builder refreshWithToken(String refreshToken) {
            this.url += "/oauth/access_token";

            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("client_id", "YOUR_VENMO_CLIENT_ID");
                requestBody.put("client_secret", "YOUR_VENMO_CLIENT_SECRET");
                requestBody.put("refresh_token", refreshToken);

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            this.body = requestBody;

            return this;
        }

        public Builder setResponseListener(Response.Listener<JSONObject> responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        public Builder forCurrentUser() {
            // The token goes in the query string and body stays null, which makes the constructor
            // choose GET.
            this.url += "/me?access_token=" + VenmoPrefs.getAccessToken(context);

            return this;
        }
    }
}
