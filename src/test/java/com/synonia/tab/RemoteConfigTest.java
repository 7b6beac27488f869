package com.synonia.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.synonia.tab.payments.PaymentMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BillServer;

/** The remote-config job: CameraActivity's preflight on start, and HomeActivity's update prompt. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Activity> shown = new ArrayList<>();
    private BillServer server;
    private Phone phone;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the server with these settings and the app from the launcher; answers the home screen. */
    private Activity launch(Map<String, String> settings) throws Exception {
        server = Phone.startServer(settings);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone = new Phone();
        phone.onShown = shown::add;
        return phone.launch();
    }

    /** The title of the dialog that the activity shows under this tag, or null. */
    private static String dialogTitle(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return null;
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_confirm_title)).getText().toString();
    }

    /** Home's New bill goes back to the camera, whose home button opens home again. */
    private Activity visitHomeAgain(Activity home) {
        home.findViewById(R.id.button_new_bill).performClick();
        Activity camera = phone.settle();
        assertEquals(CameraActivity.class, camera.getClass());
        camera.findViewById(R.id.home_button).performClick();
        return phone.settle();
    }

    @Test
    public void firstStartRegistersTheDeviceAndStoresTheServersSettings() throws Exception {
        launch(Map.of("polling_method_default", "short", "short_polling_interval_default", "7", "timeout", "30",
                "push_interval_default", "5", "image_compression_android", "55", "image_scaling_android", "1600",
                "payment_methods_enabled", "[2]"));

        assertTrue(phone.waitUntil(() -> context.getSharedPreferences("TabPrefs", 0).getInt("user_id", 0) == 1, 5000));
        assertEquals(1, BillSplitSession.INSTANCE.userId);
        assertFalse(PrefsStore.getPublicId(context).isEmpty());
        assertArrayEquals(new String[] {"short", "7", "30", "5"}, PrefsStore.INSTANCE.getPollingSettings(context));
        assertArrayEquals(new int[] {55, 1600}, PrefsStore.INSTANCE.getPhotoSettings(context));
        assertTrue(PaymentMethods.isMethodAvailable(context, 2));
    }

    @Test
    public void newerVersionIsOfferedOnceAndUpdateOpensTheStorePage() throws Exception {
        Activity home = launch(Map.of("latest_app_version_android", "9.0"));
        assertTrue(phone.waitUntil(() -> "9.0".equals(PrefsStore.INSTANCE.getLatestAppVersion(context)), 5000));

        // The prompt comes on the first visit of home that finds the server's settings stored.
        if (dialogTitle(home, "dialog") == null) home = visitHomeAgain(home);
        assertEquals("Update available", dialogTitle(home, "dialog"));
        ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.dialog_button_positive).performClick();
        Intent store = shadowOf(home).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.synonia.tab", store.getDataString());
        phone.settle();

        home = visitHomeAgain(home);
        assertEquals(HomeActivity.class, home.getClass());
        assertNull(dialogTitle(home, "dialog"));
    }

    @Test
    public void serviceDownAnswerShowsTheServiceDownDialog() throws Exception {
        Activity home = launch(Map.of("service_down", "true"));
        Activity camera = shown.get(0);

        home.findViewById(R.id.button_new_bill).performClick();
        assertTrue(phone.waitUntil(() -> "Service unavailable".equals(dialogTitle(camera, "servicedown")), 5000));
        assertEquals(camera, phone.top());
    }
}
