/*
 * Base class for Volley JSON listeners whose response may contain a Venmo user; subclasses
 * implement onResponse and call parseUser.
 */
package com.synonia.tab.venmo;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VenmoUserListener implements Response.Listener<JSONObject> {
    /**
     * Returns null when there is no "user" object or when id, username or display_name is missing;
     * display_name becomes the VenmoUser name.
     */
    protected VenmoUser parseUser(JSONObject oResponse) {
        try {
            if (oResponse.has("user")) {
                JSONObject oUser = oResponse.getJSONObject("user");
                String strVenmoId = oUser.getString("id");
                String strUsername = oUser.getString("username");
                String strFullName = oUser.getString("display_name");

                return new VenmoUser(strVenmoId, strUsername, strFullName);
            }
        }
        catch (JSONException ex) {
        }

        return null;
    }
}
