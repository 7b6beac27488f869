/*
 * Drives the app under Robolectric against a local BillServer to check how it handles the server's
 * settings answer: registering the device, storing the polling, photo and payment settings,
 * offering an update on home, and showing the service-down dialog. Each test puts its settings on
 * the server through launch, which also records every screen the phone shows, in order, in the
 * shown list. The tests then wait on stored preferences or on dialog state, because the answer
 * comes back asynchronously and may land while another screen is on top. Screens supplies the
 * server, the phone and the tap and dialog helpers.
 */
package com.synonia.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.synonia.tab.payments.PaymentMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote-config job: CameraActivity's preflight on start, and HomeActivity's update prompt. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends Screens {

    /**
     * The Robolectric application, whose shared preferences the app writes, so the assertions read
     * what the app stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in the order screens appear, so index 0 is the first screen shown at launch, the
     * camera.
     */
    private final List<Activity> shown = new ArrayList<>();

    /** Gives the server these settings and starts the app from the launcher; answers the home screen. */
    private Activity launch(Map<String, String> settings) {
        // Set before the launch so that the first answer the app gets already carries these
        // values.
        settings.forEach(server::set);
        // Hooked before the launch, or the camera shown on start would not be recorded.
        phone.onShown = shown::add;
        return phone.launch();
    }

    /** Home's New bill goes back to the camera, whose home button opens home again. */
    private Activity visitHomeAgain(Activity home) {
        Activity camera = tap(home, R.id.button_new_bill);
        assertEquals(CameraActivity.class, camera.getClass());
        // Returns whatever screen settle finds on top, which callers check rather than assume.
        return tap(camera, R.id.home_button);
    }

    @Test
    public void firstStartRegistersTheDeviceAndStoresTheServersSettings() throws Exception {
        // The answer comes once home is over the camera: the camera, paused below it, still takes it.
        launch(Map.of("answer_delay_ms", "300", "polling_method_default", "short", "short_polling_interval_default", "7", "timeout", "30",
                "push_interval_default", "5", "image_compression_android", "55", "image_scaling_android", "1600",
                "payment_methods_enabled", "[2]"));

        // Polls for up to 5000 ms because answer_delay_ms holds the answer back by 300 ms; this
        // test expects the id 1 from a fresh server.
        assertTrue(phone.waitUntil(() -> context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).getInt("user_id", 0) == 1, 5000));
        assertEquals(1, BillSplitSession.INSTANCE.userId);
        assertFalse(PrefsStore.getPublicId(context).isEmpty());
        // The order is method, short interval, timeout, push interval, matching the four keys
        // given to launch.
        assertArrayEquals(new String[] {"short", "7", "30", "5"}, PrefsStore.INSTANCE.getPollingSettings(context));
        // Compression first, then scaling: 55 and 1600 as set above.
        assertArrayEquals(new int[] {55, 1600}, PrefsStore.INSTANCE.getPhotoSettings(context));
        // "[2]" is a JSON list of enabled method ids, so method 2 must now be available.
        assertTrue(PaymentMethods.isMethodAvailable(context, 2));
    }

    @Test
    public void newerVersionIsOfferedOnceAndUpdateOpensTheStorePage() throws Exception {
        Activity home = launch(Map.of("latest_app_version_android", "9.0"));
        // Waiting until the version is stored makes sure home can find the settings before the
        // prompt is checked.
        assertTrue(phone.waitUntil(() -> "9.0".equals(PrefsStore.INSTANCE.getLatestAppVersion(context)), 5000));

        // The prompt comes on the first visit of home that finds the server's settings stored.
        if (dialog(home) == null) home = visitHomeAgain(home);
        assertEquals("Update available", dialogText(home, R.id.dialog_confirm_title));
        dialog(home).getDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The Update button starts an ACTION_VIEW intent, which the shadow records instead of
        // opening a store.
        Intent store = shadowOf(home).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.synonia.tab", store.getDataString());
        // Lets the dialog's dismissal finish before leaving home.
        phone.settle();

        home = visitHomeAgain(home);
        assertEquals(HomeActivity.class, home.getClass());
        // A second visit finds no dialog, so the prompt is shown only once.
        assertNull(dialog(home));
    }

    @Test
    public void serviceDownAnswerShowsTheServiceDownDialog() throws Exception {
        Activity home = launch(Map.of("service_down", "true", "answer_delay_ms", "300"));
        // The first screen shown, the camera, which home was opened over.
        Activity camera = shown.get(0);
        assertEquals(home, phone.top()); // the dialog waits on the camera below

        // New bill brings the camera back to the top, where the waiting dialog can show.
        home.findViewById(R.id.button_new_bill).performClick();
        assertTrue(phone.waitUntil(() -> "Service unavailable".equals(dialogText(camera, R.id.dialog_confirm_title)), 5000));
        assertEquals(camera, phone.top());
    }
}
