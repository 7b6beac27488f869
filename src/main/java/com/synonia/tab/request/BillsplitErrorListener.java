package com.synonia.tab.request;

import b.a.a.k;
import b.a.a.p;
import b.a.a.u;

/**
 * Dispatches request errors by HTTP status. Subclasses override the hooks they need, and every
 * hook falls back to onUnknownError, which does nothing by default.
 */
public class BillsplitErrorListener implements p.a_2 {
    @Override
    public void a(u error) {
        String message = "error: " + error.getMessage();
        k response = error.a;
        // Without a response there is no status code, so the error is treated as unknown.
        if (response == null) {
            onUnknownError();
        }
        else {
            // If there is a response object, we have a status code from the server.
            switch (response.a) {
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

    public void onUnknownError() {

    }
}
