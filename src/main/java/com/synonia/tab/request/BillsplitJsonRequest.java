package com.synonia.tab.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.PollingManager;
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

    // GET without a body, POST with one
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? Request.Method.GET : Request.Method.POST, url, jsonRequest, listener, errorListener);
    }

    /**
     * pollingMethod NOT_POLLING is a normal request and LONG_POLLING is a long poll with the longer
     * timeout. Any other value is a short poll.
     */
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, int pollingMethod, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? Request.Method.GET : Request.Method.POST, url, jsonRequest, pollingMethod, listener, errorListener);
    }

    /**
     * This constructor always sets pollingMethod to NOT_POLLING, so no polling header is sent.
     */
    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method,
              url,
              jsonRequest,
              listener,
              errorListener);
        
        this.setTag("BillsplitJsonObjectRequest");
        this.pollingMethod = PollingManager.NOT_POLLING;
        this.setRetryPolicy(new BillsplitRetryPolicy());
    }

    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, int pollingMethod, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method,
                url,
                jsonRequest,
                listener,
                errorListener);

        this.setTag("BillsplitJsonObjectRequest");
        this.pollingMethod = pollingMethod;
        this.setRetryPolicy(new BillsplitRetryPolicy(pollingMethod == PollingManager.LONG_POLLING));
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
        if (this.pollingMethod != PollingManager.NOT_POLLING) {
            // LONG_POLLING maps to "long"; every other value maps to "short".
            headers.put("X-POLLING-METHOD", this.pollingMethod == PollingManager.LONG_POLLING ? "long" : "short");
        }

        // send the session's last update time
        headers.put("X-LAST-UPDATED", BillSplitSession.INSTANCE.lastPullUpdate);

        return headers;
    }
}
