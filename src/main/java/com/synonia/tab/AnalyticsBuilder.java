/*
 * Assembles JSON request bodies and an analytics snapshot for the app's network calls. Small
 * builders each wrap one value: a share id, a bill-split id, an internal flag, or device info
 * nested under "user_data". buildAnalyticsPayload reads the shared BillSplitSession singleton to
 * describe the current bill. Every public builder stores its result in lastObject before returning
 * it. JSON errors are reported to Crashlytics instead of being thrown, so callers always get an
 * object back, possibly without the keys from the failing put onward.
 */
package com.synonia.tab;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBuilder {

    private Context appContext;

    public AnalyticsBuilder(Context context) {
        this.appContext = context;
    }

    /**
     * Collects device identity and versions. The "uuid" value is the platform's ANDROID_ID, read
     * through the context's content resolver, and the model string joins manufacturer and model
     * with a space.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject o = new JSONObject();

        try {
            o.put("uuid", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            o.put("system_name", "Android OS");
            o.put("system_version", Build.VERSION.RELEASE);
            o.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("app_version", TabApplication.getVersionName());
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return o;
    }

    public JSONObject buildShareRequest(String shareId) {
        JSONObject o = new JSONObject();

        try {
            o.put("share_id", shareId);
        }
        catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        lastObject = o;
        return o;
    }

    public JSONObject buildBillsplitRequest(String billsplitId) {
        JSONObject o = new JSONObject();

        try {
            o.put("billsplit_id", billsplitId);
        }
        catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        lastObject = o;
        return o;
    }

    public JSONObject buildInternalRequest() {
        JSONObject o = new JSONObject();

        try {
            // The flag is always written as false; no argument or state changes it.
            o.put("internal", false);
        }
        catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        lastObject = o;
        return o;
    }

    public JSONObject buildUserDataRequest() {
        JSONObject o = new JSONObject();

        try {
            o.put("user_data", buildDeviceInfo());
        }
        catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        lastObject = o;
        return o;
    }

    private JSONObject lastObject;

    public JSONObject buildAnalyticsPayload(float batteryDelta, int pollingDuration) {
        JSONObject o = new JSONObject();
        // Stored before the puts, so lastObject holds this payload even when a later put fails
        // partway.
        lastObject = o;

        try {
            boolean active;

            try {
                // A null anywhere in this chain, such as no current person, lands in the catch,
                // which reports it and treats the user as inactive; a state of 0 also means
                // inactive.
                active = BillSplitSession.INSTANCE.getCurrentPerson().getState() != 0;
            }
            catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                active = false;
            }

            o.put("active", active);
            BillSplitSession bss = BillSplitSession.INSTANCE;
            o.put("people", bss.people.toJsonForDisplay());

            // Only owner's data includes items and amounts.
            if (bss.isOwner()) {
                JSONArray allItems =  bss.items.toJson(true);

                // Deleted items kept by the session are appended after the live ones in the same
                // display-only format, so "items" covers both.
                for (int i = 0; i < bss.deletedItems.size(); i++) {
                    allItems.put(bss.deletedItems.get(i).toJson(true));
                }

                o.put("items", allItems);
                o.put("other_amounts", bss.totals.toJson(true));
                o.put("birthday_people", bss.people.birthdayIdsJson());
            }

            o.put("battery_delta", batteryDelta);
            o.put("polling_duration", pollingDuration);

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return o;
    }
}
