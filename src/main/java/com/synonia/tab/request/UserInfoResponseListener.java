/*
 * Applies the server's user-info response. It stores the user id in the shared BillSplitSession
 * and in PrefsStore and tags Crashlytics with it. It then saves polling, photo, share-code,
 * join-limit, URL, payment-note, app-version and payment-method settings. Subclasses learn the
 * outcome through the two hook methods.
 */
package com.synonia.tab.request;

import android.content.Context;

import com.android.volley.Response;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.PrefsStore;
import com.synonia.tab.payments.PaymentMethods;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResponseListener implements Response.Listener<JSONObject> {

    private Context context;

    public UserInfoResponseListener(Context context) {
        this.context = context;
    }

    /**
     * Empty hooks for subclasses: onSessionSaved runs only after every value is stored, and
     * onParseError runs when any read fails.
     */
    public void onSessionSaved() {}
    public void onParseError() {}

    @Override
    public void onResponse(JSONObject response) {
        // Keys are read and saved one after another, so a missing or mistyped key throws partway
        // through. Settings written before it stay saved and later ones are not; for example,
        // without share_id_length the user id, sharing flag, polling and photo settings are
        // already stored.
        try {
            BillSplitSession session = BillSplitSession.INSTANCE;
            session.userId = response.getInt("user_id");
            PrefsStore.saveUser(context, response.getInt("user_id"), response.getString("public_id"));
            FirebaseCrashlytics.getInstance().setCustomKey("tab_user_id", session.userId);
            session.sharingEnabled = response.getBoolean("sharing_enabled");
            PrefsStore.INSTANCE.setPollingSettings(context, response.getString("polling_method_default"), response.getString("short_polling_interval_default"), response.getString("timeout"), response.getString("push_interval_default"));
            PrefsStore.INSTANCE.setPhotoSettings(context, response.getInt("image_compression_android"), response.getInt("image_scaling_android"));
            PrefsStore.INSTANCE.setShareCodeLength(context, response.getInt("share_id_length"));
            PrefsStore.INSTANCE.setJoinTimeLimit(context, response.getString("join_time_limit_hrs"));
            PrefsStore.INSTANCE.setExtrasUrls(context, response.getJSONArray("extras_urls"));
            PrefsStore.INSTANCE.setVenmoPaymentNotes(context, response.getJSONArray("venmo_payment_notes"));
            PrefsStore.INSTANCE.setLatestAppVersion(context, response.getString("latest_app_version_android"));
            PaymentMethods.saveAvailableMethods(context, response.getJSONArray("payment_methods_enabled"));
            this.onSessionSaved();
        }
        catch (JSONException ex) {
            this.onParseError();
        }
    }
}
