/*
 * Holds a Venmo API error code and message parsed from JSON, defaulting to 0 and an empty string,
 * and classifies the code by numeric range.
 */
package com.synonia.tab.venmo;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoError {
    private int code = 0;
    private String message = "";

    public VenmoError() {}

    public VenmoError(JSONObject oData) {
        if (oData == null) {
            return;
        }

        try {
            code = oData.has("code") ? oData.getInt("code") : 0;
            message = oData.has("message") ? oData.getString("message") : "";
        }
        catch (JSONException ex) {
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }


    public boolean isPaymentRejected() {
        return code == 265;
    }

    public boolean isPaymentError() {
        // The range is inclusive, so both 240 and 277 count.
        return code >= 240 && code <= 277; 
    }

    public boolean isTransientError() {
        // True for 1300 through 1399 plus 13006 alone, so 1350 is transient and 1400 is not.
        return (code >= 1300 && code < 1400) || code == 13006;
    }

    @Override
    public String toString() {
        // Code 250 with message x gives "250 x"; a default error gives "0 ".
        return code + " " + message;
    }
}
