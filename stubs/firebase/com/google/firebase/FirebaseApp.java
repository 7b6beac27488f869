/*
 * Stand-in for Firebase's FirebaseApp, which is not served here. It only keeps the context that
 * the app initialised it with.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Each call replaces the instance, unlike Firebase, which returns the default app that
        // already exists.
        instance = new FirebaseApp(context);
        return instance;
    }
}
