/*
 * Stand-in for the phone's camera under Robolectric: NOT a camera, a plain Robolectric shadow of
 * android.hardware.Camera for the start command and the tests (@Config(shadows = ...)). The
 * device has one back camera whose sensor is turned a quarter (orientation 90), it focuses
 * successfully and a picture is the JPEG in stubs/camera/receipt.jpg (a receipt shape, as the
 * sensor sees it). Callbacks come on the main looper, as the device sends them. PreviewSurface
 * stands in for the display's side of a SurfaceView: the surface exists while the view is shown,
 * and its callbacks tell the holder so, which Robolectric's SurfaceView never does.
 */
package stubs.camera;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class StubCamera extends ShadowCamera {

    public static final Path PICTURE = Path.of("stubs/camera/receipt.jpg");

    @RealObject private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.post(() -> {
            // Focus always reports success, unlike a real Camera, whose callback tells whether
            // focusing worked.
            if (!isReleased()) invokeAutoFocusCallback(true, camera);
        });
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture;
        try {
            picture = Files.readAllBytes(PICTURE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stopPreview();
        main.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {

        @RealObject private SurfaceView view;
        private boolean created;

        @Implementation
        protected void updateSurface() {
            boolean shown = view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE
                    && view.getVisibility() == View.VISIBLE && view.getWidth() > 0;
            if (shown == created) return;
            created = shown;
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }
}
