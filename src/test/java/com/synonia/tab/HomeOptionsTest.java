/*
 * Walks the home screen's Options panel end to end: toggling the tutorials row, the intents each
 * link row hands off, and closing the panel. It then checks that the tutorial setting and the
 * server's extras reach the camera and home screens. It relies on the inherited phone, server and
 * helpers such as tap, text and request, and on TutorialTest to read and dismiss tutorial
 * overlays.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeOptionsTest extends Screens {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity home;

    /**
     * Reads the title view inside an Options row, which flips between the reshow and hide labels.
     */
    private String title(int row) {
        return text(home.findViewById(row), R.id.home_options_item_title);
    }

    /** Taps an Options row and answers the intent that it handed the system. */
    private Intent open(int row) {
        home.findViewById(row).performClick();
        // performClick runs without a settle, so the started intent is taken from the shadow
        // before Phone's followTop could consume and push it.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Goes from home to the camera with New bill, and answers the camera's tutorial step. */
    private String newBill() {
        tap(home, R.id.button_new_bill);
        // One second on the phone's clock runs what the tap scheduled, and returns the screen then
        // on top.
        Activity camera = phone.waitFor(Duration.ofSeconds(1));
        assertEquals(CameraActivity.class, camera.getClass());
        return TutorialTest.tutorial(camera);
    }

    @Test
    public void optionsRowsToggleTutorialsAndOpenTheirPages() throws Exception {
        home = phone.launch();
        // Lets delayed work on home run, so the welcome tutorial is up when TutorialTest.tap
        // dismisses it.
        phone.waitFor(Duration.ofSeconds(1));
        TutorialTest.tap(phone, home);
        tap(home, R.id.button_options);

        assertEquals(app.getString(R.string.reshow_tutorials), title(R.id.reshow_tutorials));
        tap(home, R.id.reshow_tutorials);
        assertEquals(app.getString(R.string.hide_tutorials), title(R.id.reshow_tutorials));
        // A second tap restores the first label, showing the row is a toggle.
        tap(home, R.id.reshow_tutorials);
        assertEquals(app.getString(R.string.reshow_tutorials), title(R.id.reshow_tutorials));
        // Without extras from the server, these rows are removed from the layout.
        assertEquals(View.GONE, home.findViewById(R.id.add_venmo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.life_without_tab).getVisibility());

        assertEquals("market://details?id=com.synonia.tab", open(R.id.rate_review).getDataString());
        Intent share = open(R.id.share_tab);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/"));
        Intent email = open(R.id.get_in_touch).getParcelableExtra(Intent.EXTRA_INTENT);
        String uuid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id that Phone stored is sent to the stub's preflight, so the test learns the
        // public id the app should put in the mail.
        String publicId = request(server, "POST", "/preflight", 0, new JSONObject().put("user_data", new JSONObject().put("uuid", uuid)))
                .getString("public_id");
        assertEquals("info@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must end with the version, the device model, the Android release and that
        // public id, each on its own line.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(" version: 1.0\nDevice: " + Build.MODEL
                + "\nAndroid version: " + Build.VERSION.RELEASE + "\nReference ID: " + publicId));
        assertTrue(open(R.id.facebook_us).getDataString().startsWith("fb://profile/"));

        tap(home, R.id.button_close_options);
        // Closing removes the rows from the view tree rather than hiding them, so findViewById
        // returns null.
        assertNull(home.findViewById(R.id.reshow_tutorials));
        assertTrue(home.findViewById(R.id.button_options).isShown());

        // Tutorials are hidden: the camera shows none. The server now sends extras, which the
        // camera's next start (the app left and opened again) stores.
        server.set("extras_urls", "[\"https://extras.example/1\",\"https://extras.example/2\"]");
        // With tutorials hidden, reading the camera's tutorial yields null.
        assertNull(newBill());
        home = phone.back();
        phone.leaveAndReturn();
        tap(home, R.id.button_options);
        String extra = open(R.id.life_without_tab).getDataString();
        // Either URL is accepted, so the test does not depend on which of the two the app shows.
        assertTrue(extra, List.of("https://extras.example/1", "https://extras.example/2").contains(extra));

        // Shown again: home, back in front, and the camera's next visit show theirs.
        tap(home, R.id.reshow_tutorials);
        tap(home, R.id.button_close_options);
        phone.waitFor(Duration.ofSeconds(1));
        // Once delayed work runs, home shows its welcome again, and the camera's first tutorial
        // follows on New bill.
        assertEquals(app.getString(R.string.tutorial_home_welcome), TutorialTest.tutorial(home));
        TutorialTest.tap(phone, home);
        assertEquals(app.getString(R.string.tutorial_camera_pic), newBill());
    }
}
