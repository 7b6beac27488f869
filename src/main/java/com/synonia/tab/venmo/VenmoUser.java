/*
 * Plain Venmo user value with an id, username and name, each defaulting to an empty string.
 */
package com.synonia.tab.venmo;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoUser {
    private String id = "";
    private String username = "";
    private String name = "";

    public VenmoUser() {}

    /**
     * Null arguments become empty strings, so this constructor never stores null.
     */
    public VenmoUser(String id, String username, String name) {
        this.id = (id != null) ? id : "";
        this.username = (username != null) ? username : "";
        this.name = (name != null) ? name : "";
    }

    public VenmoUser(JSONObject oData) {
        if (oData == null || oData.length() == 0) {
            return;
        }

        // Fields are read in order, so if username is missing the id is already set while username
        // and name stay empty.
        try {
            id = oData.getString("id");
            username = oData.getString("username");
            name = oData.getString("name");
        }
        catch (JSONException jsonEx) {}
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Uses the same keys the JSON constructor reads, so VenmoPrefs can round-trip a stored user.
     */
    public JSONObject toJson() {
        JSONObject oReturn = new JSONObject();
        try {
            oReturn.put("id", id);
            oReturn.put("username", username);
            oReturn.put("name", name);
        }
        catch (JSONException ex) {
            // eat it
        }
        return oReturn;
    }
}
