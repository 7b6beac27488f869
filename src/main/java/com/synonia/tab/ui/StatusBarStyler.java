/*
 * Sets the window status bar color from a color resource id; contexts that are not an Activity
 * have no window here and are ignored.
 */
package com.synonia.tab.ui;

import android.app.Activity;
import android.content.Context;

public class StatusBarStyler {

    public static void setStatusBarColor(Context context, int statusColorId) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            int color = context.getResources().getColor(statusColorId);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
