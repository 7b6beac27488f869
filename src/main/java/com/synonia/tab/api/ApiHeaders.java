/*
 * Builds the header map for server requests, adding the device's user id from the shared session.
 */
package com.synonia.tab.api;

import com.synonia.tab.BillSplitSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers sent with every request to the bill-split server.
 */
public class ApiHeaders {

    /**
     * Returns a modifiable copy of headers (empty for null) with X-USER-ID added once the server
     * has registered the device.
     */
    public static Map<String, String> addStandardHeaders(Map<String, String> headers) {
        // A new map is always returned, so the caller's map is never changed.
        Map<String, String> result = new HashMap<String, String>();
        if (headers != null) {
            result.putAll(headers);
        }

        BillSplitSession session = BillSplitSession.INSTANCE;
        if (session.hasUserId()) {
            // The header is left out while userId is 0 or less.
            result.put("X-USER-ID", String.valueOf(session.userId));
        }
        return result;
    }
}
