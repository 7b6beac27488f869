/*
 * Adds breadcrumb lines to the Crashlytics log, which is attached to later crash reports; the
 * activity methods write the activity's simple class name followed by created, started or stopped.
 */
package com.synonia.tab.ui;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger {
	
	public static void logActivityCreated(Activity activity) {
		FirebaseCrashlytics.getInstance().log(activity.getClass().getSimpleName() + " created");
	}
	
	public static void logActivityStarted(Activity activity) {
		FirebaseCrashlytics.getInstance().log(activity.getClass().getSimpleName() + " started");
	}
	
	public static void logActivityStopped(Activity activity) {
		FirebaseCrashlytics.getInstance().log(activity.getClass().getSimpleName() + " stopped");
	}

	public static void logMessage(String message) {
		FirebaseCrashlytics.getInstance().log(message);
	}
}
