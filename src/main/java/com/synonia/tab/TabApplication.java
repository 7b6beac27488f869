/*
 * Runs once per process: stores the application context in a static, initializes Firebase and tags
 * crash reports with the device's ANDROID_ID, reads the package version name, and builds the one
 * Volley RequestQueue with a custom HTTP stack. Activities reach the queue through getRequestQueue
 * and check connectivity through isNetworkConnected.
 */
package com.synonia.tab;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synonia.tab.net.ClientHttpStack;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TabApplication extends Application {

    /**
     * Set in onCreate; until then getAppContext records a non-fatal error and returns null.
     */
    private static Context appContext;

    private RequestQueue requestQueue;
    /**
     * Stays empty when the package lookup fails.
     */
    private static String versionName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Firebase is initialized before Crashlytics is used on the next lines.
        FirebaseApp.initializeApp(this);

        // Assign unique id
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseCrashlytics.getInstance().setUserId(androidId);

        try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        // A single queue shared by every caller of getRequestQueue for the life of the process.
        requestQueue = Volley.newRequestQueue(getApplicationContext(),new ClientHttpStack());
    }

    public static Context getAppContext() {
        if(appContext == null)
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Attempt to access uninitialized static Application Context"));
        return TabApplication.appContext;
    }

    public static String getVersionName() {
        return versionName;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Returns whether a connection currently exists.
     * @return boolean
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
