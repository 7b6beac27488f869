package com.synonia.tab.venmo;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an error response to subclasses as either onApiError or onSuccess; both hooks do nothing
 * unless overridden. A request that got no response at all is an onApiError with an empty error.
 */
public class VenmoErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        // Without error.networkResponse (a timeout, no connection) there is no status code or body
        // to inspect: the request failed.
        if (error.networkResponse == null) {
            onApiError(new VenmoError());
            return;
        }

        int statusCode = error.networkResponse.statusCode;
        String data = new String(error.networkResponse.data);

        VenmoError venmoError = parseError(data);
        // A parsed error code above zero takes priority over the status, so a 2xx response whose
        // body carries an "error" object still goes to onApiError.
        if (venmoError.getCode() > 0) {
            onApiError(venmoError);
        } else if (statusCode >= 200 && statusCode < 300) {
            onSuccess();
        } else {
            onApiError(venmoError);
        }
    }

    protected void onApiError(VenmoError venmoError) {

    }

    /**
     * Never returns null: an empty body, invalid JSON or a missing "error" key all yield a plain
     * new VenmoError().
     */
    private VenmoError parseError(String responseData) {
        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject response = new JSONObject(responseData);
                if (response.has("error")) {
                    JSONObject errorObject = response.getJSONObject("error");
                    return new VenmoError(errorObject);
                }
            } catch (JSONException e) {
            }
        }
        return new VenmoError();
    }

    protected void onSuccess() {

    }
}
