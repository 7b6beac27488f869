/*
 * Handles a Venmo token response. It reads the access token, refresh token and lifespan, and
 * parses the optional user through parseUser. It stores these with VenmoPrefs and then calls the
 * onTokensSaved hook.
 */
package com.synonia.tab.venmo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoAuthResponseListener extends VenmoUserListener {
    private Context context;

    protected void onTokensSaved() {}

    public VenmoAuthResponseListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // If any of the three token fields is missing, the JSONException ends the method
            // before anything is saved and the hook does not run.
            String strAccessToken = response.getString("access_token");
            String strRefreshToken = response.getString("refresh_token");
            long lLifespanSecs = response.getLong("expires_in");

            VenmoUser currentUser = this.parseUser(response);

            // With a null context nothing is saved and onTokensSaved does not run; tokens are
            // still saved when the user part is absent.
            if (this.context != null) {
                VenmoPrefs.saveTokens(strAccessToken, strRefreshToken, lLifespanSecs, this.context);
                if (currentUser != null) {
                    VenmoPrefs.saveUser(this.context, currentUser);
                }
                this.onTokensSaved();
            }
        }
        catch (JSONException ex) {
        }
    }
}
