/*
 * Decides whether a payment method may be offered, using a JSON array of method ids stored in the
 * app's private preferences. Venmo (0) is always reported unavailable, and saveAvailableMethods
 * replaces the stored array.
 */
package com.synonia.tab.payments;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentMethods {
    public static boolean isMethodAvailable(Context context, int method) {
        if (context == null) {
            return false;
        }
        
        // Venmo
        if (method == 0) {
            return false;
        }

        // cash is available by default
        // Square Cash is not available by default
        boolean defaultValue = method == 1;
        SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        try {
            JSONArray methodsJson = new JSONArray(prefs.getString("available_payment_methods", ""));
            for (int i = 0; i < methodsJson.length(); i++) {
                int supportedMethod = methodsJson.getInt(i);
                if (supportedMethod == method) {
                    return true;
                }
            }
            return defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static void saveAvailableMethods(Context context, JSONArray methodsJson) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("available_payment_methods", methodsJson.toString());
        editor.apply();
    }
}
