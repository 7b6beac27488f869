/*
 * Exists as a JUnit test only to drive one launch. It brings up the stub server unless its port is
 * taken, grants the camera, and hooks Phone.onShown so every screen that push sets up is numbered
 * in order and written as a PNG before Phone moves on. The server is stopped only if this run
 * started it. The qualifiers fix a 360 by 640 dp portrait screen at xhdpi, twice the baseline
 * density, which is 720 by 1280 pixels. NATIVE graphics mode gives real drawing for the
 * screenshots.
 */
package com.synonia.tab;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import stubs.camera.StubCamera;
import stubs.server.BillServer;

/**
 * The app's start on its host here, Robolectric (run it with `mvn -q test -Dtest=StartApp`): it
 * starts the stand-in server from stubs/server, has the camera of stubs/camera, grants the camera
 * permission as a user would, launches the launcher activity as a phone does and writes a PNG of
 * each screen it reaches under target/screens, printing the file names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {StubCamera.class, StubCamera.PreviewSurface.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillServer server = null;
        try {
            server = Phone.startServer(new HashMap<>());
            System.out.println("Server: " + server.url());
        } catch (BindException e) { // one started by the README's command
            System.out.println("Server: already running at " + app.getString(R.string.api_base_url));
        }
        // Granted before any activity exists, so permission checks made during launch already see
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Phone phone = new Phone();
        List<Activity> shown = new ArrayList<>();
        phone.onShown = activity -> {
            // The list's size after the add gives 1-based numbers, so the second screen shown is
            // saved as 2-<class name>.png.
            shown.add(activity);
            try {
                System.out.println("Screen: " + Phone.screenshot(activity, shown.size() + "-" + activity.getClass().getSimpleName()));
            } catch (IOException e) {
                // Rethrown unchecked because Consumer.accept cannot throw IOException; it surfaces
                // from inside the Phone call that showed the screen and fails the run.
                throw new UncheckedIOException(e);
            }
        };
        phone.launch();
        // A server that was found already running is left as it is.
        if (server != null) server.stop();
    }
}
