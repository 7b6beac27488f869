package com.synonia.tab.request;

import b.a.a.p;
import b.a.a.w.k;

import com.synonia.tab.BillSplitSession;
import com.synonia.tab.api.ApiHeaders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that adds the standard API headers, the polling headers and the session's last
 * update time, and always uses BillsplitRetryPolicy.
 */
public class BillsplitJsonRequest extends k {

    private final int pollingMethod;

    // GET (0) without a body, POST (1) with one
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, listener, errorListener);
    }

    /**
     * pollingMethod 0 is a normal request and 2 is a long poll with the longer timeout. Any other
     * non-zero value is a short poll.
     */
    public BillsplitJsonRequest(String url, JSONObject jsonRequest, int pollingMethod, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, pollingMethod, listener, errorListener);
    }

    /**
     * These constructors always set pollingMethod to 0, so no polling header is sent.
     */
    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        super(method,
              url,
              (jsonRequest == null) ? null : jsonRequest,
              listener,
              errorListener);
        
        this.U("BillsplitJsonObjectRequest");
        this.pollingMethod = 0;
        this.S(new BillsplitRetryPolicy());
    }

    public BillsplitJsonRequest(int method, String url, JSONObject jsonRequest, int pollingMethod, p.b_2<JSONObject> listener, p.a_2 errorListener) {
        super(method,
                url,
                (jsonRequest == null) ? null : jsonRequest,
                listener,
                errorListener);

        this.U("BillsplitJsonObjectRequest");
        this.pollingMethod = pollingMethod;
        this.S(new BillsplitRetryPolicy(pollingMethod == 2));
    }

    @Override
    public Map<String, String> u() {
        // The session fields are read each time the headers are built.
        Map<String, String> headers = ApiHeaders.addStandardHeaders(super.u());

        // if user ID header isn't included, report it with the session state
        if (!headers.containsKey("X-USER-ID")) {
            // A missing user id is reported to Crashlytics as a non-fatal along with the session
            // state. The request is still sent.
            FirebaseCrashlytics.getInstance().setCustomKey("receipt_manager_state", BillSplitSession.INSTANCE.describe());
            Exception e = new Exception("BillsplitJsonObjectRequest.getHeaders(): No user ID header for request URL " + H());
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
