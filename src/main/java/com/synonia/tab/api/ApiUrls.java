/*
 * Builds the server endpoint URLs by appending fixed paths to the base URL read from the app's
 * resources.
 */
package com.synonia.tab.api;

import com.synonia.tab.R;
import com.synonia.tab.TabApplication;

/**
 * Endpoints of the bill-split server. The base URL is the api_base_url setting in res/values.
 */
public class ApiUrls {

    private static String getBaseUrl() {
        // Read from the resources on each call, so every URL uses the current value.
        return TabApplication.getAppContext().getString(R.string.api_base_url);
    }

    /**
     * Registers the device and answers the user id and the server's settings.
     */
    public static String getPreflightUrl() {
        return getBaseUrl() + "/preflight";
    }

    /**
     * POST creates a bill, PUT joins one by share id or billsplit id.
     */
    public static String getBillSplitUrl() {
        return getBaseUrl() + "/billsplit";
    }

    /**
     * The items of one bill: POST uploads the receipt, GET pulls and PUT pushes the bill's state.
     */
    public static String getBillSplitItemUrl(String billSplitId) {
        // The id goes in as given, without encoding: "abc" gives base + "/billsplit/abc/items".
        return getBillSplitUrl() + "/" + billSplitId + "/items";
    }
}
