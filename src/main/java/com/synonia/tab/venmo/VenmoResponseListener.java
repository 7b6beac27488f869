/*
 * Takes the "data" object of a Venmo response, turns it into a VenmoUser with the inherited
 * parseUser and stores it through VenmoPrefs. A response without "data", a JSON failure, a null
 * user or a null context stores nothing.
 */
package com.synonia.tab.venmo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoResponseListener extends VenmoUserListener {
    private Context context;

    public VenmoResponseListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response.has("data")) {
            try {
                JSONObject data = response.getJSONObject("data");
                VenmoUser user = parseUser(data);
                if (context != null && user != null) {
                    VenmoPrefs.saveUser(context, user);
                }
            } catch (JSONException e) {
            }
        }
    }
}
