/*
 * Small static helpers that read screen metrics from Resources and set fullscreen layout flags on
 * an activity's decor view.
 */
package com.synonia.tab.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

public class DisplayUtils {

	public static float getDensity(Resources res) {
		return res.getDisplayMetrics().density;
	}
	
	public static int getScreenLongestSide(Resources res) {
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		return Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
	}

	public static int getStatusBarHeight(Resources res) {
        int result = 0;
        // The height comes from the platform dimen resource; when that resource isn't found the
        // identifier is 0 and the method returns 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
	
	/**
	 * Divides by density and truncates, so 300 px at density 2.625 is 114.28 and returns 114.
	 */
	public static int pxToDp(Resources res, int px) {
		return (int) (px / getDensity(res));
	}

	public static void setLayoutFullscreen(Activity activity) {
		Window window = activity.getWindow();
		View decorView = window.getDecorView();
		// Lets content lay out behind the status bar while keeping the layout stable as system
		// bars show or hide.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
}
