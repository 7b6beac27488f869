/*
 * Shows a rotated, downscaled preview of the captured JPEG held in BillSplitSession.cachedBlob,
 * uploads it, and opens BillActivity once the server returns parsed items. onCreate starts a
 * background rotation and waits for the preview pane's first layout; whichever of imageReady or
 * layoutReady arrives second calls showScaledPreview. Pressing next shows the upload dialog and
 * calls startUpload, or sets pendingNext until rotation finishes. startUpload sends a preflight
 * request while the session lacks a user id, then the bill-split request, whose listener starts
 * BillUploadTask and posts an almost-there message and a timeout on timeoutHandler. Every error
 * goes through handleError, which holds it in pendingError while paused and replays it in
 * onPostResume.
 */
package com.synonia.tab;

import android.animation.Animator;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import com.android.volley.Response;
import com.synonia.tab.api.ApiUrls;
import com.synonia.tab.request.BillsplitErrorListener;
import com.synonia.tab.request.BillsplitJsonRequest;
import com.synonia.tab.request.UserInfoResponseListener;
import com.synonia.tab.ui.LayerTypeAnimatorListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Activity for previewing picture, uploading picture, and handing off to BillActivity on upload completion.
 */
public class PictureActivity extends BaseDialogActivity {
	/**
	 * Decoded preview; onDestroy detaches it from previewPane before recycling it, so the view
	 * never draws a recycled bitmap.
	 */
	private Bitmap bitmap;
	private BillUploadTask uploadTask;
	private RotateImageTask rotateImageTask;
	private UploadDialogFragment progressDialog;
	/**
	 * Passed to RotateImageTask; defaults to 90 when the intent carries no extra.
	 */
	private int cameraOrientation;
	/**
	 * layoutReady and imageReady each flip once; the second of the two to become true triggers
	 * showScaledPreview.
	 */
	private boolean layoutReady = false;
	private boolean imageReady = false;
	/**
	 * Set when next is pressed before rotation ends, so the rotation callback starts the upload
	 * instead.
	 */
	private boolean pendingNext = false;

	private ImageView previewPane;
	private View loadingView;
	/**
	 * Holds only the last runnable posted; the removal calls clear the handler's whole queue
	 * rather than this reference.
	 */
	private Runnable progressRunnable;
	private Handler timeoutHandler = new Handler();
	private AnalyticsBuilder requestFactory;
	/**
	 * Set when the almost-there runnable fires, so onPostResume can restore that message on the
	 * recreated dialog.
	 */
	private boolean almostThereShown = false;
	/**
	 * An empty string means no error is waiting.
	 */
	private String pendingError = "";
	private boolean paused = false;
	/**
	 * Set when a successful parse arrives while paused; onResume then opens the bill.
	 */
	private boolean resumeAfterParse = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		setNavBarLabels(R.string.nav_picture_back, R.string.nav_picture_next);

		cameraOrientation = getIntent().getIntExtra("extra_camera_display_orientation", 90);

		// Without a captured image there is nothing to rotate or upload, so the activity closes
		// before any task starts.
		if (BillSplitSession.INSTANCE.cachedBlob == null) {
			finish();
			return;
		}

		requestFactory = new AnalyticsBuilder(getApplicationContext());

		rotateImageTask = new RotateImageTask(getApplicationContext(), cameraOrientation) {
			@Override
			protected void onPostExecute(byte[] rotatedJpeg) {
				// A null result means rotation failed; the pause state is logged to Crashlytics
				// and the low-memory dialog is shown.
				if (rotatedJpeg != null) {
					BillSplitSession.INSTANCE.cachedBlob = rotatedJpeg;
					imageReady = true;
					if (layoutReady) {
						showScaledPreview();
					}
					if (pendingNext) {
						startUpload();
					}
				} else {
					FirebaseCrashlytics.getInstance().setCustomKey("rotate_jpeg_async_error_is_paused", paused);
					showLowMemoryDialog();
				}
			}
		}; rotateImageTask.execute(BillSplitSession.INSTANCE.cachedBlob);
		previewPane = findViewById(R.id.preview_pane);
		loadingView = findViewById(R.id.loading_animation);

		previewPane.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener removes itself so later layout passes do not decode the
						// bitmap again.
						previewPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						layoutReady = true;
						if (imageReady) {
							showScaledPreview();
						}
					}
				});

		getTutorialManager().inflateOverlay();
	}

	@Override
	public void onDestroy() {
		if(uploadTask != null)
			uploadTask.cancel(true);
		uploadTask = null;
		// Removing every callback stops a pending timeout or almost-there runnable from running
		// after destroy.
		timeoutHandler.removeCallbacksAndMessages(null);
		if(rotateImageTask != null)
			rotateImageTask.cancel(true);

		if(previewPane != null)
			previewPane.setImageBitmap(null);
		// Clearing the session blob frees the image data once this screen is gone.
		BillSplitSession.INSTANCE.cachedBlob = null;

		if(bitmap != null)
			bitmap.recycle();
		bitmap = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// paused is set before anything else so errors arriving from here on are deferred rather
		// than shown.
		paused = true;
		// The progress dialog is dismissed here; onPostResume recreates it if the upload is still
		// running.
		dismissProgressDialog();
		BillSplitSession.INSTANCE.save(getApplicationContext());
		super.onPause();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// A deferred error takes priority over restoring the progress dialog.
		if (!pendingError.equals("")) {
			handleError(pendingError);
		}
		else if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
			showUploadDialog();
			// Re-posts the message 2 s later only if it had already appeared before the pause.
			if (almostThereShown)
				scheduleAlmostThere(2000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;
		// The parse finished while paused, so the bill opens now and the preview is released.
		if (resumeAfterParse) {
			clearImageAndOpenBill();
			previewPane.setImageBitmap(null);
		}
		else {
			getTutorialManager().showNextTutorial();
		}
	}

	private void showScaledPreview() {
		byte[] cachedBlob = BillSplitSession.INSTANCE.cachedBlob;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(cachedBlob, 0, cachedBlob.length, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		int maxHeight = previewPane.getMeasuredHeight();
		int maxWidth = previewPane.getMeasuredWidth();
		// The smaller ratio keeps the decoded image at least as large as the pane in one
		// dimension. Example: a 3000x4000 image in a 1080x1440 pane gives min(2, 2) = 2, decoding
		// 1500x2000; an image smaller than the pane gives 0, which BitmapFactory treats as 1.
		int sampleSize = Math.min((imageWidth / maxWidth), (imageHeight / maxHeight));
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		try {
			bitmap = BitmapFactory.decodeByteArray(cachedBlob, 0, cachedBlob.length, options);
			previewPane.setImageBitmap(bitmap);
			// A bitmap that fits inside the pane uses FIT_CENTER; a larger one, like the 1500x2000
			// example, uses CENTER_INSIDE.
			if (bitmap.getWidth() <= previewPane.getMeasuredWidth() && bitmap.getHeight() <= previewPane.getMeasuredHeight()) {
				previewPane.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else {
				previewPane.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			// Fades the preview in over 150 ms, then hides the loading animation.
			previewPane.setAlpha(0f);
			previewPane.animate()
					.setDuration(150)
					.alpha(1)
					.setListener(new LayerTypeAnimatorListener(previewPane) {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							previewPane.setAlpha(1);
							loadingView.setVisibility(View.GONE);
						}
					})
					.start();
		}
		catch (OutOfMemoryError e) {
			showLowMemoryDialog();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Used when the session has no user id. After the session is saved, startUpload runs again and
	 * takes the bill-split branch only if hasUserId() is now true.
	 */
	private class BillRetryListener extends UserInfoResponseListener {
		public BillRetryListener() {
			super(getApplicationContext());
		}

		@Override
		public void onParseError() {
			// A failed preflight parse is shown as a retryable upload error.
			dismissProgressDialog();
			handleError("uperror");
		}

		@Override
		public void onSessionSaved() {
			// Retries the whole flow now that the session has been saved.
			startUpload();
		}
	}
	private void handleError(String error) {
		// While paused only the latest error is kept; an earlier deferred one is overwritten.
		if (paused) {
			pendingError = error;
			return;
		}
		// Strings with no case here show nothing and are still cleared below.
		if (error.equals("uperror")) {
			showRetryUploadDialog();
		} else if (error.equals("parseerror")) {
			showParseErrorDialog();
		} else if (error.equals("emptybill")) {
			showEmptyBillDialog();
		} else if (error.equals("reachabilityerror")) {
			showNoConnectionDialog();
		} else if (error.equals("servicedownerror")) {
			showServiceDownDialog();
		} else if (error.equals("timeouterror")) {
			showTimeoutDialog();
		}
		// Cleared after handling so onPostResume does not replay it.
		pendingError = "";
	}

	private void dismissProgressDialog() {
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	private void startUpload() {
		// Both branches share BillRequestListener for network and server errors; only the success
		// listener differs.
		if (!BillSplitSession.INSTANCE.hasUserId()) {
			BillsplitJsonRequest preflightRequest = new BillsplitJsonRequest(ApiUrls.getPreflightUrl(),
					requestFactory.buildUserDataRequest(),
					new BillRetryListener(), new BillRequestListener());
			getRequestQueue().add(preflightRequest);
		}
		else {
			BillsplitJsonRequest currentRequest = new BillsplitJsonRequest(ApiUrls.getBillSplitUrl(),
					requestFactory.buildInternalRequest(),
					new BillResponseListener(), new BillRequestListener());
			getRequestQueue().add(currentRequest);
		}
	}

	/**
	 * Replaces progressRunnable. The upload's end and its cancel remove every runnable that
	 * timeoutHandler holds, this one and the timeout.
	 */
	private void scheduleAlmostThere(long delay) {
		// The message goes through uploadTask.onProgressUpdate on the handler's thread, which
		// updates the dialog only if one exists.
		final String almostThereMsg = getResources().getString(R.string.dialog_upload_image_almost_there);
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				almostThereShown = true;
				if(uploadTask != null)
					uploadTask.onProgressUpdate(almostThereMsg);
			}
		};
		timeoutHandler.postDelayed(progressRunnable, delay);
	}

	private void showUploadDialog() {
		// Each call makes a new fragment and replaces progressDialog, so dismissProgressDialog
		// reaches only the latest.
		progressDialog = UploadDialogFragment.newInstance(R.string.dialog_upload_image, R.string.dialog_upload_image_status_uploading);
		progressDialog.setCancelable(false);
		progressDialog.show(getFragmentManager(), "uploaddialog");
	}

	/**
	 * Upload completion handled onPostExecute.
	 */
	private class BillUploadTask extends ImageUploadTask {

		public BillUploadTask(Context applicationContext) {
			super(applicationContext);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value is used as the dialog message.
			if(progressDialog != null)
				progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(String uploadStatus) {

			// Stops the pending delayed runnables (almost there and the timeout) before the result
			// is handled.
			if (timeoutHandler != null) {
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			dismissProgressDialog();

			// A null status ends the task with the dialog closed and no error shown.
			if (uploadStatus == null) {
				return;
			}

			// An empty response counts as an upload error and shows the retry dialog.
			if (uploadStatus.equals("uperror") || uploadStatus.equals("")) {
				handleError("uperror");
			} else {
				try {
					JSONObject responseObj = new JSONObject(uploadStatus);
					if (responseObj.getInt("status") == HttpURLConnection.HTTP_OK) {
						// Example: {"status":200,"items":[]} gives emptybill; a missing
						// other_amounts or malformed JSON is caught below as parseerror.
						if (!responseObj.has("items") || responseObj.getJSONArray("items").length() <= 0) {
							handleError("emptybill");
						}
						else {
							BillSplitSession.INSTANCE.items = new BillList(responseObj.getJSONArray("items"));
							BillSplitSession.INSTANCE.totals = new BillAmounts(responseObj.getJSONObject("other_amounts"));
							BillSplitSession.INSTANCE.saveToCache(getApplicationContext());

							// Opening an activity is deferred while paused; onResume finishes it
							// through resumeAfterParse.
							if(!paused)
								clearImageAndOpenBill();
							else
								resumeAfterParse = true;
						}
					} else if (responseObj.getInt("status") == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						handleError("parseerror");
					} else {
						// Any status other than 200 or 500 is forced into the catch, so it also
						// becomes parseerror.
						throw new Exception();
					}
				} catch (Exception e) {
					handleError("parseerror");
				}
			}
		}
	}

	private void clearImageAndOpenBill() {
		// Drops the image data before leaving this screen.
		BillSplitSession.INSTANCE.cachedBlob = null;
		openActivity(BillActivity.class);
	}

	/**
	 * On bill-split success, this stores the ids, starts the item upload, schedules the
	 * almost-there message at 18 s and arms the timeout. A missing key or a non-numeric polling
	 * setting falls through to uperror.
	 */
	private class BillResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				BillSplitSession.INSTANCE.billSplitId = response.getString("billsplit_id");
				BillSplitSession.INSTANCE.shareId = response.getString("share_id");

				FirebaseCrashlytics.getInstance().setCustomKey("billsplit_id", BillSplitSession.INSTANCE.billSplitId);

				uploadTask = new BillUploadTask(getApplicationContext());
				// The item upload targets a URL built from the billsplit_id just stored.
				uploadTask.execute(ApiUrls.getBillSplitItemUrl(BillSplitSession.INSTANCE.billSplitId));
				scheduleAlmostThere(18000);

				String[] pollingSettings = PrefsStore.INSTANCE.getPollingSettings(getApplicationContext());
				// The third polling setting is the timeout in seconds; for example "30" arms a
				// 30000 ms timeout.
				int timeoutSeconds = Integer.parseInt(pollingSettings[2]);

				// This replaces progressRunnable, but the almost-there runnable stays posted; both
				// are cleared together when the upload ends.
				progressRunnable = new Runnable() {
					@Override
					public void run() {
						// On timeout the upload is cancelled and dropped before the timeout dialog
						// is shown.
						if(uploadTask != null)
							uploadTask.cancel(true);
						uploadTask = null;
						dismissProgressDialog();
						handleError("timeouterror");
					}
				};
				timeoutHandler.postDelayed(progressRunnable, timeoutSeconds * 1000);
			} catch (Exception e) {
				dismissProgressDialog();
				handleError("uperror");
			}
		}
	}

	private class BillRequestListener extends BillsplitErrorListener {

		@Override
		public void onUnknownError() {
			dismissProgressDialog();
			handleError("uperror");
		}

		@Override
		public void onCustomError() {
			dismissProgressDialog();
			// A custom server error is shown as the service-down dialog rather than as a retry.
			handleError("servicedownerror");
		}
	}

	public void actionNavigateBack(View view) {
		finish();
	}

	public void actionNavigateNext(View view) {
		// The dialog appears before rotation ends, so a deferred upload (pendingNext) is already
		// covered by it.
		if(((TabApplication)getApplication()).isNetworkConnected()) {
			showUploadDialog();
			if(imageReady)
				startUpload();
			else
				pendingNext = true;
		} else {
			showNoConnectionDialog();
		}
	}

	@Override
	public void onPositiveClick(int stringResId) {
		super.onPositiveClick(stringResId);
		// Low memory and parse errors go back to the camera; retry and timeout run next again; an
		// empty bill proceeds to BillActivity.
		switch (stringResId) {
			case R.string.dialog_bitmap_low_memory:
			case R.string.dialog_parse_error:
				actionNavigateBack(null);
				break;
			case R.string.dialog_empty_bill:
				clearImageAndOpenBill();
				break;
			case R.string.dialog_retry_upload:
			case R.string.dialog_timeout:
				actionNavigateNext(null);
				break;
		}
	}

	@Override
	public void onNegativeClick(int stringResId) {
		super.onNegativeClick(stringResId);
		switch (stringResId) {
			case R.string.dialog_empty_bill:
				actionNavigateBack(null);
				break;
		}
	}

	@Override
	public void onDialogCancelled(DialogFragment fragment) {
		if (fragment instanceof UploadDialogFragment) {
			// Clears pending runnables, cancels queued requests carrying this tag, and stops the
			// upload, so no result handler runs afterwards.
			if(timeoutHandler != null) {
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			getRequestQueue().cancelAll("BillsplitJsonObjectRequest");
			if(uploadTask != null) {
				uploadTask.cancel(true);
			}
			uploadTask = null;
		}
	}

	//---- Errors ----//

	public void showLowMemoryDialog() {
		// The first resource id is the same one onPositiveClick and onNegativeClick switch on.
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_bitmap_low_memory, R.string.dialog_bitmap_low_memory_message));
	}

	public void showEmptyBillDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_empty_bill, R.string.dialog_empty_bill_message));
	}

	public void showParseErrorDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_parse_error, R.string.dialog_parse_error_message));
	}

	public void showRetryUploadDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_retry_upload, R.string.dialog_retry_upload_message));
	}

	public void showTimeoutDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_timeout, R.string.dialog_timeout_message));
	}
}
