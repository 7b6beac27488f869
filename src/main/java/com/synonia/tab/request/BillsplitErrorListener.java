/*
 * Routes Volley request failures to one hook per HTTP status. Each specific hook falls back to
 * onUnknownError by default.
 */
package com.synonia.tab.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class BillsplitErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // Without a network response, as on a timeout or with no connection, there is no status
        // code, so the failure goes straight to onUnknownError.
        if (response == null) {
            onUnknownError();
        }
        else {
            // If there is a response object, we have a status code from the server.
            switch (response.statusCode) {
                case 404:
                    onNotFound();
                    break;
                case 500:
                    onServerError();
                    break;
                case 409:
                    onConflict();
                    break;
                case 568:
                    onCustomError();
                    break;
                default:
                    onUnknownError();
                    break;
            }
        }
    }

    /**
     * A subclass that overrides only onUnknownError handles every failure; overriding one of these
     * hooks separates out that status.
     */
    public void onNotFound() {
        onUnknownError();
    }

    public void onServerError() {
        onUnknownError();
    }

    public void onConflict() {
        onUnknownError();
    }

    public void onCustomError() {
        onUnknownError();
    }

    /**
     * Does nothing by default; subclasses override it.
     */
    public void onUnknownError() {

    }
}
