/*
 * Stores the Venmo session in the app's private "TabPrefs" SharedPreferences: access and refresh
 * tokens, an absolute expiry time, and the user serialized as JSON. Tokens and user data are
 * written and cleared separately, and isLoggedIn needs both a non-empty access token and a stored
 * user. With a null context every method does nothing or returns false, "" or null. Writes use
 * commit, so they finish before the method returns.
 */
package com.synonia.tab.venmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VenmoPrefs {
    /**
     * Converts a lifespan in seconds to epoch milliseconds, so 3600 s saved at time T is stored as
     * T + 3,600,000.
     */
    private static long expiryFromNow(long lLifespanSecs) {
        return new Date().getTime() + (lLifespanSecs * 1000);
    }

    /**
     * With no stored expiry, or with a null context, the token counts as not expired.
     */
    public static boolean isTokenExpired(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);

        // token has a stored expiry date that has passed
        return mPrefs.contains("venmo_token_expiry_date")
                && new Date().getTime() > mPrefs.getLong("venmo_token_expiry_date", 0);
    }

    /**
     * A null context gives an empty token, so the result is false.
     */
    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(VenmoPrefs.getAccessToken(context))
                && VenmoPrefs.getUser(context) != null;
    }

    public static void clearTokens(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove("venmo_access_token");
        prefsEditor.remove("venmo_refresh_token");
        prefsEditor.remove("venmo_token_expiry_date");
        prefsEditor.commit();
    }

    public static void clearUserData(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove("venmo_user_data");
        prefsEditor.commit();
    }

    /**
     * Removes both the token keys and the user key; other TabPrefs keys are kept.
     */
    public static void clearSession(Context context) {
        VenmoPrefs.clearTokens(context);
        VenmoPrefs.clearUserData(context);
    }

    public static String getAccessToken(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        return mPrefs.getString("venmo_access_token", "");
    }

    public static String getRefreshToken(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        return mPrefs.getString("venmo_refresh_token", "");
    }

    /**
     * Returns null when no user is stored, when the stored text isn't valid JSON, or when it
     * parses to an empty object.
     */
    public static VenmoUser getUser(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        if (mPrefs.contains("venmo_user_data")) {
            JSONObject oStored = null;
            try {
                oStored = new JSONObject(mPrefs.getString("venmo_user_data", "{}"));
            } catch (JSONException jsonEx) {}
            if (oStored != null && oStored.length() > 0) {
                return new VenmoUser(oStored);
            }
        }
        return null;
    }

    /**
     * All three values go through one editor, so they are committed together.
     */
    public static void saveTokens(String strAccessToken, String strRefreshToken, long lLifespanSecs, Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        prefsEditor.putString("venmo_access_token", strAccessToken);
        prefsEditor.putString("venmo_refresh_token", strRefreshToken);
        prefsEditor.putLong("venmo_token_expiry_date", expiryFromNow(lLifespanSecs));
        prefsEditor.commit();
    }

    /**
     * Stores the JSON from VenmoUser.toJson, which getUser passes back to the VenmoUser JSON
     * constructor.
     */
    public static void saveUser(Context context, VenmoUser oToSave) {
        if (context == null) {
            return;
        }

        SharedPreferences mPrefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        prefsEditor.putString("venmo_user_data", oToSave.toJson().toString());
        prefsEditor.commit();
    }
}
