package com.synonia.tab.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.api.ApiHeaders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that adds the standard API headers, the polling headers and the session's last
 * update time, and always uses BillsplitRetryPolicy.
 */
public class BillsplitJsonRequest extends JsonObjectRequest {

    private final int pollingMethod;

    // GET (0) without a body, POST (1) with one
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, listener, errorListener);
    }

    /**
     * pollingMethod 0 is a normal request and 2 is a long poll with the longer timeout. Any other
     * non-zero value is a short poll.
     */
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, int pollingMethod, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, pollingMethod, listener, errorListener);
    }

    /**
     * These constructors always set pollingMethod to 0, so no polling header is sent.
     */
    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method,
              url,
              (jsonRequest == null) ? null : jsonRequest,
              listener,
              errorListener);
        
        this.setTag("BillsplitJsonObjectRequest");
        this.pollingMethod = 0;
        this.setRetryPolicy(new BillsplitRetryPolicy());
    }

    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, int pollingMethod, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method,
                url,
                (jsonRequest == null) ? null : jsonRequest,
                listener,
                errorListener);

        this.setTag("BillsplitJsonObjectRequest");
        this.pollingMethod = pollingMethod;
        this.setRetryPolicy(new BillsplitRetryPolicy(pollingMethod == 2));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The session fields are read each time the headers are built.
        Map<String, String> headers = ApiHeaders.addStandardHeaders(super.getHeaders());

        // if user ID header isn't included, report it with the session state
        if (!headers.containsKey("X-USER-ID")) {
            // A missing user id is reported to Crashlytics as a non-fatal along with the session
            // state. The request is still sent.
            FirebaseCrashlytics.getInstance().setCustomKey("receipt_manager_state", BillSplitSession.INSTANCE.describe());
            Exception e = new Exception("BillsplitJsonObjectRequest.getHeaders(): No user ID header for request URL " + getUrl());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // if not a standard polling method, e.g. if this is a long or short poll, add the header
        if (this.pollingMethod != 0) {
            // 2 maps to "long"; every other non-zero value maps to "short".
            headers.put("X-POLLING-METHOD", this.pollingMethod == 2 ? "long" : "short");
        }

        // send the session's last update time
        headers.put("X-LAST-UPDATED", BillSplitSession.INSTANCE.lastPullUpdate);

        return headers;
    }
}
