/*
 * Runs ImageUploader.upload off the main thread with the first parameter as the URL and action 0,
 * so the multipart image body is sent. IO and null-pointer failures are reported to Crashlytics
 * and yield "uperror"; a cancelled task returns null instead.
 */
package com.synonia.tab;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URL;

public class ImageUploadTask extends AsyncTask<String, String, String> {
	private final Context context;

	public ImageUploadTask( Context context ) {
		super();
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		String response = "uperror"; // Default value (never null)
		ImageUploader uploader = new ImageUploader();
		try {
			// Upload
			URL url = new URL( params[0] );
			response = uploader.upload(url, 0);
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);

		} catch (NullPointerException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return ( isCancelled() )? null : response;
	}

}
