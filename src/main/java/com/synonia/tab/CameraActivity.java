/*
 * Shows a live back-camera preview so the user can photograph a bill or skip the photo. onCreate
 * resets the shared BillSplitSession and picks the back camera. onStart and onResume open it, and
 * surfaceChanged sets picture size, preview size and focus mode before starting the preview;
 * onPause and onStop release it. A capture stores the JPEG bytes in the session and opens
 * PictureActivity, while skipping marks the session and opens BillActivity. The returningFromHome
 * flag keeps the camera open while HomeActivity, started for a result, covers this screen. Camera
 * permission, errors and skipping go through ConfirmDialogFragment dialogs, whose answers come
 * back through the DialogListener callbacks keyed by the dialog's title resource.
 */
package com.synonia.tab;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.synonia.tab.api.ApiUrls;
import com.synonia.tab.request.BillsplitErrorListener;
import com.synonia.tab.request.BillsplitJsonRequest;
import com.synonia.tab.request.UserInfoResponseListener;
import com.synonia.tab.ui.CrashlyticsLogger;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.venmo.VenmoAuthResponseListener;
import com.synonia.tab.venmo.VenmoErrorListener;
import com.synonia.tab.venmo.VenmoPrefs;
import com.synonia.tab.venmo.VenmoRequest;
import com.synonia.tab.venmo.VenmoResponseListener;
import com.synonia.tab.views.CameraFocusIndicatorView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, BaseDialogFragment.DialogListener {
    /**
     * Serves both as the runtime permission request code and as the request code for the
     * HomeActivity launch, so onActivityResult and onRequestPermissionsResult both test it.
     */
    private final static int PERMISSION_REQUEST_ID = 101;
    /**
     * A result with this code for the home-screen request makes onActivityResult release the
     * camera and finish this activity.
     */
    final static int RESULT_HOME_CLOSED = 102;
    private Camera camera;
    private SurfaceView previewSurface;
    private SurfaceHolder previewHolder;
    private ImageView shutterButton;
    private FrameLayout homeButton;
    private FrameLayout skipButton;
    private CameraFocusIndicatorView focusIndicator;
    private View noCameraPermissionMessage;
    private AnalyticsBuilder analyticsHelper;
    private TutorialManager tutorialManager;
    /**
     * Stays -1 when no back-facing camera is found; startCamera then falls back to Camera.open()
     * and onResume shows the no-camera dialog.
     */
    private int cameraId = -1;
    /**
     * Keeps 90 unless selectBackCamera computes a value; it is applied to the preview and passed
     * to PictureActivity.
     */
    private int displayOrientation = 90;
    /**
     * Shared by both request listeners and never reset here, so the preflight request is retried
     * at most three times in total for this activity instance.
     */
    private int retryCount = 0;
    /**
     * Holds the most recently shown dialog so onPause can dismiss it.
     */
    private ConfirmDialogFragment dialog = null;
    /**
     * True only until the first onResume, which opens the home screen instead of showing tutorials
     * or focusing.
     */
    private boolean firstResume = true;
    /**
     * Set by showHomeScreen; while true, onPause keeps the camera and onResume skips startCamera,
     * leaving onStart to reopen it if onStop released it.
     */
    private boolean returningFromHome = false;
    /**
     * Set only after startPreview succeeds; focusAndCapture refuses to autofocus without it,
     * because autoFocus needs a running preview.
     */
    private boolean previewActive = false;
    /**
     * Cached in startCamera; takePhoto uses it to choose between torch-plus-delay and plain flash.
     */
    private boolean torchAvailable = false;

    /**
     * Receives the JPEG bytes as the third callback of takePicture. The bytes travel to
     * PictureActivity through the session's cachedBlob, not through the intent.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            flashOff();
            hidePreviewControls();
            BillSplitSession.INSTANCE.cachedBlob = data;
            openNextScreen(data);
        }
    };

    /**
     * Handles failures of the preflight request started by fetchRemoteConfig.
     */
    private class ServiceErrorListener extends BillsplitErrorListener {
        @Override
        public void onUnknownError() {
            // Post-increment compares the old value: retries happen while the count is 0, 1 and 2,
            // then stop at 3.
            if (retryCount++ < 3) {
                fetchRemoteConfig();
            }
        }

        @Override
        public void onCustomError() {
            // A custom error means the service reported itself unavailable, so no retry is made.
            showServiceDownDialog();
        }
    }

    /**
     * Receives the preflight response; the base class is given the application context.
     */
    private class ConfigResponseListener extends UserInfoResponseListener {
        public ConfigResponseListener() {
            super(getApplicationContext());
        }

        /**
         * Shares retryCount with ServiceErrorListener, so parse errors and unknown errors draw on
         * the same three retries.
         */
        @Override
        public void onParseError() {
            if (retryCount++ < 3) {
                fetchRemoteConfig();
            }
        }

        /**
         * Runs after the response has been saved. Index 1 of the photo settings is the preferred
         * width, so the picture size is reconfigured only when the camera's current width differs
         * from it.
         */
        @Override
        public void onSessionSaved() {
            if (camera != null) {
                Size actualPhotoSize = camera.getParameters().getPictureSize();
                int photoWidth = PrefsStore.INSTANCE.getPhotoSettings(getApplicationContext())[1];
                if (actualPhotoSize != null && photoWidth != actualPhotoSize.width) {
                    configurePictureSize();
                }
            }
        }
    }

    /**
     * Opens a camera only if none is open and permission is granted; an open failure is recorded
     * and leaves camera null. With a camera already open, it only reapplies orientation,
     * visibility and torch detection.
     */
    private void startCamera() {
        if (camera == null && hasCameraPermission()) {
            try {
                if (cameraId >= 0) {
                    camera = Camera.open(cameraId);
                }
                else {
                    camera = Camera.open();
                }
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return;
            }
        }

        // Null here means permission is missing or opening failed; onResume turns that into a
        // dialog.
        if (camera == null) return;
        camera.setDisplayOrientation(displayOrientation);
        // Making the surface visible creates it, which leads to surfaceChanged starting the
        // preview; stopCamera hides it again.
        previewSurface.setVisibility(View.VISIBLE);
        torchAvailable = isFlashModeSupported(Camera.Parameters.FLASH_MODE_TORCH);

        FirebaseCrashlytics.getInstance().setCustomKey("flash_mode_torch_available", isFlashModeSupported(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * Does nothing while offline, with no retry. The request is tagged with this activity so
     * onStop can cancel it.
     */
    private void fetchRemoteConfig() {
        if (((TabApplication) getApplication()).isNetworkConnected()) {
            Request<JSONObject> request = new BillsplitJsonRequest(ApiUrls.getPreflightUrl(),
                    analyticsHelper.buildUserDataRequest(), new ConfigResponseListener(), new ServiceErrorListener());
            request.setTag(this);
            ((TabApplication) getApplication()).getRequestQueue().add(request);
        }
    }

    /**
     * Mirrors the flag into a Crashlytics key so crash reports show whether the preview was
     * running.
     */
    private void setPreviewActive(boolean active) {
        previewActive = active;
        FirebaseCrashlytics.getInstance().setCustomKey("is_preview_active", active);
    }

    /**
     * Stops the preview before releasing the camera, and also works when camera is already null.
     * The surface is hidden so it is recreated on the next startCamera.
     */
    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
        }
        setPreviewActive(false);
        previewSurface.setVisibility(View.INVISIBLE);
        if (camera != null) {
            camera.release();
        }
        camera = null;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_ID);
    }

    /**
     * Modes the camera does not list, or a null list, are ignored without error; each call reads
     * and writes the full parameter set.
     */
    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters cameraParameters = camera.getParameters();
            List<String> supported = cameraParameters.getSupportedFlashModes();
            if (supported != null && supported.contains(mode)) {
                cameraParameters.setFlashMode(mode);
                camera.setParameters(cameraParameters);
            }
        }
    }

    private void flashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void flashOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    }

    private void flashTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    private void showPreviewControls() {
        shutterButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
    }

    private void showNoCameraPermissionMessage() {
        noCameraPermissionMessage.setVisibility(View.VISIBLE);
    }

    /**
     * With capture false, only focuses and then re-enables the buttons. With capture true, takes a
     * picture once focus succeeds. Every failure path shows the error indicator, re-enables the
     * buttons and turns the flash off; a successful capture keeps the buttons disabled because the
     * next screen opens.
     */
    private void focusAndCapture(final boolean capture) {
        if (camera != null && previewActive) {
            camera.autoFocus(new AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        focusIndicator.hide();
                        if (!capture) {
                            enableButtons();
                            flashOff();
                        }
                        else {
                            try {
                                // Shutter and raw callbacks are null, so only the JPEG data
                                // reaches pictureCallback.
                                camera.takePicture(null, null, pictureCallback);
                            } catch (RuntimeException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                enableButtons();
                                flashOff();
                            }
                        }
                    }
                    else {
                        focusIndicator.showError();
                        enableButtons();
                        flashOff();
                    }
                }
            });
            // Called after autoFocus is requested; the callback later hides the indicator or shows
            // an error.
            focusIndicator.showFocusing();
        }
        else {
            focusIndicator.showError();
            enableButtons();
            flashOff();
        }
    }

    /**
     * A non-null image means a photo was taken; its bytes are already in the session. A null image
     * means the photo was skipped, which opens BillActivity.
     */
    private void openNextScreen(byte[] image) {
        Intent intent;

        if (image != null) {
            intent = new Intent(this, PictureActivity.class);
            intent.putExtra("extra_camera_display_orientation", displayOrientation);
            CrashlyticsLogger.logMessage("Photo taken");
        } else {
            intent = new Intent(this, BillActivity.class);
            BillSplitSession session = BillSplitSession.INSTANCE;
            // The session is saved before BillActivity starts, so the skip is persisted first.
            session.skippedPhoto = true;
            session.save(getApplicationContext());
            CrashlyticsLogger.logMessage("Skipped photo");
        }

        startActivity(intent);
        overridePendingTransition(R.anim.transition_slide_in_right,R.anim.transition_slide_out_left);
    }

    /**
     * Index 0 of the photo settings is the JPEG quality and index 1 the preferred width. Any
     * failure, such as an unsupported size, is recorded and leaves the previous parameters in
     * place.
     */
    private void configurePictureSize() {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                int[] photoSettings = PrefsStore.INSTANCE.getPhotoSettings(getApplicationContext());
                Size chosen = chooseClosestPictureSize(parameters.getSupportedPictureSizes(), photoSettings[1]);
                parameters.setPictureSize(chosen.width, chosen.height);
                FirebaseCrashlytics.getInstance().setCustomKey("photo_width", chosen.width);
                FirebaseCrashlytics.getInstance().setCustomKey("photo_height", chosen.height);
                parameters.setJpegQuality(photoSettings[0]);
                FirebaseCrashlytics.getInstance().setCustomKey("photo_compression", parameters.getJpegQuality());
                camera.setParameters(parameters);
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Returns true only when permission is already granted. Otherwise it shows the rationale
     * dialog when Android asks for one, or requests directly.
     */
    private boolean checkCameraPermission() {
        if (!hasCameraPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            }
            else {
                requestCameraPermission();
            }
            return false;
        }
        return true;
    }

    /**
     * Blocks repeated taps while focusing and capturing.
     */
    private void disableButtons() {
        shutterButton.setClickable(false);
        homeButton.setClickable(false);
        skipButton.setClickable(false);
    }

    /**
     * Used when no camera is usable, so home and skip stay clickable.
     */
    private void disableShutterButton() {
        shutterButton.setClickable(false);
    }

    private void enableButtons() {
        shutterButton.setClickable(true);
        homeButton.setClickable(true);
        skipButton.setClickable(true);
    }

    /**
     * Returns the index of the first back-facing camera, or -1. Cameras whose info query throws
     * are skipped after the exception is recorded.
     */
    @SuppressWarnings("deprecation")
    private int findBackCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        for (int i=0; i<cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
            catch (RuntimeException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return -1;
    }

    /**
     * On failure, cameraId stays negative and displayOrientation keeps its earlier value, 90 on a
     * fresh activity.
     */
    private void selectBackCamera() {
        cameraId = findBackCameraId();
        if (cameraId < 0) {
            Exception ex = new IllegalStateException("No back facing camera found.");
            FirebaseCrashlytics.getInstance().recordException(ex);
            FirebaseCrashlytics.getInstance().setCustomKey("no_back_facing_camera", true);
        }
        else {
            displayOrientation = computeDisplayOrientation();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires a non-empty list. It picks the smallest width gap to preferredWidth, and ties go to
     * the taller size. Example with 1300 preferred and sizes 1920x1080, 1280x720, 1280x960: the
     * gaps are 620, 20 and 20, and the tie goes to 960 over 720, giving 1280x960.
     */
    private Size chooseClosestPictureSize(List<Size> sizes, int preferredWidth) {
        int currentBestHeight;
        int currentBestIndex = 0;
        int difference = Math.abs(sizes.get(0).width - preferredWidth);

        for (Size size : sizes) {
            int currentDifference = Math.abs(size.width - preferredWidth);
            if (currentDifference < difference) {
                currentBestIndex = sizes.indexOf(size);
                difference = currentDifference;
            }
            else if (currentDifference == difference) {
                currentBestHeight = size.height;
                if (currentBestHeight > sizes.get(currentBestIndex).height) {
                    currentBestIndex = sizes.indexOf(size);
                }
            }
        }

        return sizes.get(currentBestIndex);
    }

    /**
     * When sensorPref is null, as in surfaceChanged, the first pass finds the widest aspect ratio.
     * The second pass keeps only sizes with that ratio and picks the width closest to previewPref,
     * with ties going to the taller size. The gap starts from the first list entry, so previewPref
     * is returned when no widest-ratio size is at least that close.
     */
    private Size chooseOptimalPreviewSize(List<Size> sizes, Size previewPref, Size sensorPref) {
        boolean match = false;
        Size match_size = null;
        float ratio = 0;

        if (sensorPref != null) {
            match_size = sensorPref;
            ratio = (float) sensorPref.width / (float) sensorPref.height;
            // With a sensor size given, previewPref is kept as-is whenever its ratio is at least
            // as wide as the sensor's.
            if (ratio <= (float) previewPref.width / (float) previewPref.height) {
                match_size = previewPref;
                match = true;
            }
        }
        else {
            match_size = null;
            for (Size size : sizes) {
                float sizeRatio = (float) size.width / (float) size.height;
                if (ratio <= sizeRatio) {
                    ratio = sizeRatio;
                    match_size = size;
                }
            }
        }

        if (!match) {
            int currentBestWidth;
            int currentBestHeight;
            int currentBestIndex = -1;
            // Example with the current preview at 1280x960 and sizes 640x480, 1920x1080, 1280x720:
            // the ratio is 1.777, the gap starts at 640, 1920x1080 ties it and is taken, then
            // 1280x720 has gap 0 and wins.
            int difference = Math.abs(sizes.get(0).width - previewPref.width);

            for (Size size : sizes) {
                currentBestWidth = size.width;
                currentBestHeight = size.height;

                if (ratio <= (float) currentBestWidth / (float) currentBestHeight) {
                    int currentDifference = Math.abs(currentBestWidth - previewPref.width);
                    if (currentDifference < difference) {
                        currentBestIndex = sizes.indexOf(size);
                        difference = currentDifference;
                    } else if (currentDifference == difference) {
                        if (currentBestIndex == -1 || currentBestHeight > sizes.get(currentBestIndex).height) {
                            currentBestIndex = sizes.indexOf(size);
                        }
                    }
                }
            }

            if (currentBestIndex != -1) {
                match_size = sizes.get(currentBestIndex);
            }
            else {
                match_size = previewPref;
            }
        }

        return match_size;
    }

    /**
     * Needs a valid cameraId and is only called once a back camera is found. The back-camera
     * formula subtracts screen rotation from sensor orientation: a sensor at 90 gives 90 at
     * ROTATION_0 and (90 - 270 + 360) % 360 = 180 at ROTATION_270.
     */
    private int computeDisplayOrientation() {
        Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees;
        switch (rotation)
        {
            case Surface.ROTATION_0:
            {
                degrees = 0;
            } break;
            case Surface.ROTATION_90:
            {
                degrees = 90;
            } break;
            case Surface.ROTATION_180:
            {
                degrees = 180;
            } break;
            case Surface.ROTATION_270:
            {
                degrees = 270;
            } break;
            default:
            {
                degrees = 0;
            }
        }

        int result;
        result = (info.orientation - degrees + 360) % 360;

        return result;
    }

    /**
     * Reads the camera's current parameters; returns false when no camera is open.
     */
    private boolean isFlashModeSupported(final String mode) {
        if (camera == null) {
            return false;
        }

        List<String> supported = camera.getParameters().getSupportedFlashModes();
        return supported != null && supported.contains(mode);
    }

    private void hidePreviewControls() {
        shutterButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        focusIndicator.hide();
    }

    private void hideNoCameraPermissionMessage() {
        noCameraPermissionMessage.setVisibility(View.GONE);
    }

    public void showNoPermissionIfDenied() {
        if (!hasCameraPermission()) {
            showNoCameraPermissionMessage();
        }
    }

    /**
     * Runs only when online and logged in to Venmo. A valid token fetches the current user, and an
     * expired one is refreshed with the stored refresh token. Nothing is sent when the token is
     * expired and no refresh token is stored. Both requests are tagged for cancellation in onStop.
     */
    protected void loadVenmoAccount() {
        if (((TabApplication) getApplication()).isNetworkConnected()
                && VenmoPrefs.isLoggedIn(getApplicationContext())) {
            VenmoRequest.Builder builder = new VenmoRequest.Builder(this);
            if (!VenmoPrefs.isTokenExpired(getApplicationContext())) {
                builder.forCurrentUser()
                        .setResponseListener(new VenmoResponseListener(getApplicationContext()))
                        .setErrorListener(new VenmoErrorListener());
                ((TabApplication) getApplication()).getRequestQueue().add(builder.build().setTag(this));
            }
            else {
                String refreshToken = VenmoPrefs.getRefreshToken(this);
                if (!TextUtils.isEmpty(refreshToken)) {
                    builder.refreshWithToken(refreshToken)
                            .setResponseListener(new VenmoAuthResponseListener(getApplicationContext()))
                            .setErrorListener(new VenmoErrorListener());
                    ((TabApplication) getApplication()).getRequestQueue().add(builder.build().setTag(this));
                }
            }
        }
    }

    public void showCameraErrorDialog() {
        // The first resource is also the tag that the DialogListener callbacks compare against.
        dialog = ConfirmDialogFragment.ofResources(R.string.dialog_camera_error, R.string.dialog_camera_error_message);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "cameraerror");
    }

    public void showCameraPermissionDialog() {
        dialog = ConfirmDialogFragment.ofResources(R.string.dialog_camera_permission, R.string.dialog_camera_permission_message);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "camerapermission");
    }

    public void showNoCameraDialog() {
        dialog = ConfirmDialogFragment.ofResources(R.string.dialog_no_camera, R.string.dialog_no_camera_message);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "nocamera");
    }

    public void showServiceDownDialog() {
        dialog = ConfirmDialogFragment.ofResources(R.string.dialog_service_down, R.string.dialog_service_down_message);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "servicedown");
    }

    /**
     * Declining the permission rationale shows the inline message, unless a tutorial overlay is on
     * screen.
     */
    @Override
    public void onNegativeClick(int stringResourceTag) {
        if (stringResourceTag == R.string.dialog_camera_permission) {
            if (!tutorialManager.isShowing()) {
                showNoCameraPermissionMessage();
            }
        }
    }

    /**
     * Only the permission and skip-photo dialogs act on confirmation; the others just close.
     */
    @Override
    public void onPositiveClick(int stringResourceTag) {
        if (stringResourceTag == R.string.dialog_camera_permission) {
            requestCameraPermission();
        }
        else if (stringResourceTag == R.string.dialog_skip_photo) {
            hidePreviewControls();
            openNextScreen(null);
        }
    }

    /**
     * Any cancelled dialog, not only the permission one, shows the message when permission is
     * still missing.
     */
    @Override
    public void onDialogCancelled(DialogFragment dialogFragment) {
        if (!hasCameraPermission()) {
            if (!tutorialManager.isShowing()) {
                showNoCameraPermissionMessage();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_HOME_CLOSED result from the home screen closes this activity. returningFromHome
        // is cleared first so that the onPause call releases the camera.
        if (requestCode == PERMISSION_REQUEST_ID && resultCode == RESULT_HOME_CLOSED) {
            returningFromHome = false;
            onPause();
            finish();
        }
        else if (!tutorialManager.isShowing()) {
            // Any other return from the home screen starts the permission check, which may show
            // the rationale dialog or the system prompt.
            checkCameraPermission();
        }
    }

    @Override
    public void onDialogDismissed(boolean dismissedByUser, boolean shouldPersist) {

    }

    /**
     * The tutorial consumes Back while it is showing or has one pending; otherwise Back reopens
     * the home overlay rather than leaving.
     */
    @Override
    public void onBackPressed() {
        if (tutorialManager != null && (tutorialManager.isShowing() || tutorialManager.hasTutorialFor())) {
            tutorialManager.handleBackPressed();
        }
        else {
            showHomeScreen(null);
        }
    }

    /**
     * Opens this app's system settings page so the user can grant the camera permission there; a
     * missing settings screen is only recorded.
     */
    public void onClickNoCameraPermissionMessage(View view) {
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch ( ActivityNotFoundException e ) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CrashlyticsLogger.logActivityCreated(this);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(getApplicationContext());

        // A launcher start into a task that already has other activities finishes at once, so the
        // existing task shows instead of a second camera screen on top.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        Date now = new Date();
        FirebaseCrashlytics.getInstance().setCustomKey("start_timestamp", now.toString());
        // Reports are keyed by the device's ANDROID_ID.
        FirebaseCrashlytics.getInstance().setUserId(Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        setPreviewActive(false);
        BillSplitSession session = BillSplitSession.INSTANCE;
        // Each new camera screen starts a fresh, saved session and session timer.
        session.reset();
        session.save(getApplicationContext());

        BaseBillActivity.resetSessionTimer();

        setContentView(R.layout.activity_camera);
        DisplayUtils.setLayoutFullscreen(this);
        shutterButton = (ImageView) findViewById(R.id.shutter_button);
        homeButton = (FrameLayout) findViewById(R.id.home_button);
        skipButton = (FrameLayout) findViewById(R.id.skip_button);
        previewSurface = (SurfaceView) findViewById(R.id.preview_surface);
        focusIndicator = (CameraFocusIndicatorView) findViewById(R.id.focus_indicator);
        noCameraPermissionMessage = findViewById(R.id.no_camera_permission_message);

        // Runs before onResume's startCamera so the chosen cameraId and orientation are used when
        // the camera opens.
        selectBackCamera();

        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        tutorialManager = new TutorialManager(this);
        tutorialManager.inflateOverlay();

        analyticsHelper = new AnalyticsBuilder(getApplicationContext());
    }

    /**
     * Showing dialogs are dismissed and the keep-screen-on flag cleared. The camera is released
     * unless the home overlay was just opened.
     */
    @Override
    public void onPause() {
        if (dialog != null) {
            dialog.dismiss();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!returningFromHome) {
            stopCamera();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ID) {
            // An empty result array, as from an interrupted request, counts as denial. On a grant
            // the back camera is looked up again before opening it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectBackCamera();
                startCamera();
            }
            else if (!tutorialManager.isShowing()) {
                showNoCameraPermissionMessage();
            }
        }
    }

    /**
     * Controls are shown and enabled first so later dialog and focus steps can disable or keep
     * them. The first resume only opens the home screen; later ones show tutorials and then either
     * a camera dialog or an initial focus pass.
     */
    @Override
    public void onResume() {
        super.onResume();
        showPreviewControls();
        enableButtons();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!returningFromHome) {
            startCamera();
        }
        returningFromHome = false;

        if (firstResume) {
            showHomeScreen(null);
        }
        else {
            tutorialManager.showNextTutorial();

            // Without permission nothing is shown here, since the permission flow handles that
            // case. With permission, a negative cameraId means no back camera; otherwise opening
            // failed.
            if (camera == null) {
                if (hasCameraPermission()) {
                    if (cameraId < 0) {
                        showNoCameraDialog();
                    } else {
                        showCameraErrorDialog();
                    }
                    disableShutterButton();
                }
            } else {
                // Also turns the flash off once focus finishes, so a torch left on from a capture
                // is cleared.
                focusAndCapture(false);
            }
        }

        firstResume = false;
    }

    /**
     * Reopens the camera when returning from the home screen, because onStop releases it even
     * while returningFromHome is set. Config and the Venmo account are refreshed on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        CrashlyticsLogger.logActivityStarted(this);

        if (hasCameraPermission()) {
            hideNoCameraPermissionMessage();
        }
        if (returningFromHome) {
            startCamera();
        }

        fetchRemoteConfig();
        loadVenmoAccount();
    }

    /**
     * Releases the camera and cancels every request tagged with this activity.
     */
    @Override
    public void onStop() {
        CrashlyticsLogger.logActivityStopped(this);

        if (camera != null) {
            stopCamera();
        }
        ((TabApplication) getApplication()).getRequestQueue().cancelAll(this);
        super.onStop();
    }

    /**
     * Sets returningFromHome before starting HomeActivity so the following onPause keeps the
     * camera. Deep-link params are forwarded once and then removed from this activity's intent so
     * they are not sent again.
     */
    public void showHomeScreen(View view) {
        returningFromHome = true;
        Intent intent;
        intent = new Intent(this, HomeActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (getIntent().hasExtra("extra_deeplink_params")) {
            intent.putExtra("extra_deeplink_params", getIntent().getBundleExtra("extra_deeplink_params"));
        }
        startActivityForResult(intent, PERMISSION_REQUEST_ID);
        overridePendingTransition(R.anim.home_overlay_fade_in, 0);
        hidePreviewControls();
        hideNoCameraPermissionMessage();
        getIntent().removeExtra("extra_deeplink_params");
    }

    /**
     * Confirming leads to onPositiveClick, which opens the next screen without a photo.
     */
    public void showSkipPhotoDialog(View view) {
        dialog = ConfirmDialogFragment.ofResources(R.string.dialog_skip_photo, R.string.dialog_skip_photo_message);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "skipphoto");
    }

    /**
     * The picture size is applied first with its own parameter write, then parameters are read
     * fresh so they include it. The current preview size is passed as the preference.
     * previewActive becomes true only if every step through startPreview succeeds; a failure is
     * recorded and leaves it false.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) return;

        configurePictureSize();
        Size optimalSize;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedPreviewSizes() != null) {
            optimalSize = chooseOptimalPreviewSize(parameters.getSupportedPreviewSizes(),
                    parameters.getPreviewSize(), null);
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            camera.setParameters(parameters);
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
            setPreviewActive(true);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Preview setup waits for surfaceChanged, which always follows creation with the surface's
     * size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * The camera is released in onPause and onStop, not here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Buttons stay disabled until focus fails, capture throws or the next screen opens. With a
     * torch, the light runs for one second before focusing so autofocus works in a lit scene;
     * otherwise FLASH_MODE_ON fires only at capture.
     */
    public void takePhoto(View view) {
        disableButtons();
        if (torchAvailable) {
            flashTorch();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusAndCapture(true);
                }
            }, 1000);
        }
        else {
            flashOn();
            focusAndCapture(true);
        }
    }
}
