/*
 * Checks the first-run tutorial overlays under Robolectric: the home and camera walk-through on a
 * fresh install, and the step chains TutorialManager gives each bill screen. tutorial() reads the
 * overlay's text, tap() clicks it and waits, and steps() loops over both, recording every step
 * seen until the overlay is gone. Screens share state through the BillSplitSession.INSTANCE
 * singleton and the viewed flags in shared preferences, so a chain shows only after resetTutorials
 * has cleared them.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The text of the tutorial step on the screen, or null when no overlay shows. */
    static String tutorial(Activity screen) {
        View overlay = screen.findViewById(R.id.tutorial_overlay);
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) return null;
        // Assumes the overlay is a ViewGroup whose first child is the step's TextView; a layout
        // that breaks this fails here with a cast error. Giving null for both a missing and a
        // hidden overlay lets tests assertNull once the last step is dismissed.
        return ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString();
    }

    /** Taps the tutorial overlay, as a user moves on to the next step, and lets it animate. */
    static void tap(Phone phone, Activity screen) {
        screen.findViewById(R.id.tutorial_overlay).performClick();
        // Tests read the next step right after this, so the wait must outlast the transition or
        // they would see the old text.
        phone.waitFor(Duration.ofSeconds(1));
    }

    private List<String> texts(int... ids) {
        List<String> texts = new ArrayList<>();
        // Ids resolve in order, so the list compares element by element with what steps()
        // recorded; no ids gives the empty list expected of an already viewed screen.
        for (int id : ids) texts.add(app.getString(id));
        return texts;
    }

    @Test
    public void freshInstallShowsTheHomeAndCameraTutorialsOnce() {
        Screens.grantCamera();
        Phone phone = new Phone();
        Activity home = phone.launch();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.tutorial_home_welcome), tutorial(home));
        tap(phone, home);
        // Home's tutorial has a single step: one tap and the overlay is gone.
        assertNull(tutorial(home));

        home.findViewById(R.id.button_new_bill).performClick();
        Activity camera = phone.settle();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(CameraActivity.class, camera.getClass());
        assertEquals(app.getString(R.string.tutorial_camera_pic), tutorial(camera));
        tap(phone, camera);
        assertEquals(app.getString(R.string.tutorial_camera_skip), tutorial(camera));
        // Back on the second camera step does not leave the screen; it returns the chain to the
        // first step, so two more taps are needed to finish.
        phone.back();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.tutorial_camera_pic), tutorial(camera));
        tap(phone, camera);
        tap(phone, camera);
        assertNull(tutorial(camera));
        // The flag is stored under a key naming the screen class, and is set once the last step is
        // dismissed.
        assertTrue(app.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).getBoolean("has_viewed_tutorial_CameraActivity", false));

        // Back now opens home; neither screen shows its tutorial again.
        home = phone.back();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class, home.getClass());
        assertNull(tutorial(home));
        home.findViewById(R.id.button_new_bill).performClick();
        camera = phone.settle();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(CameraActivity.class, camera.getClass());
        // A new camera activity still shows nothing, so the viewed state outlives the activity
        // that set it.
        assertNull(tutorial(camera));
    }

    /** Opens a screen on a saved bill of this device's user and taps through its tutorial. */
    private List<String> steps(Class<? extends Activity> type, boolean owner, int backAt) {
        // Resets the session and fills a saved bill for user 1 with one person and two items, then
        // builds the screen on it. Each pass idles the main looper a second, reads the step, and
        // presses back when the count reaches backAt or taps on otherwise. It stops when no
        // overlay shows or after 9 steps, because the size check runs before the add; backAt 0
        // never matches since the count is at least 1 there.
        BillSplitSession s = BillSplitSession.INSTANCE;
        s.reset();
        s.userId = 1;
        s.billSplitId = "b1";
        // The owner flag picks between the two share ids; the expected chains show it decides
        // whether the owner's steps appear.
        s.shareId = owner ? "abc123" : "";
        s.people.add(new Person(1, "Ann"));
        s.items.add(new BillItem("Soup", "4.00"));
        s.items.add(new BillItem("Tea", "2.00"));
        s.cachedBlob = new byte[] {1, 2, 3};
        s.save(app);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        List<String> shown = new ArrayList<>();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String step = tutorial(screen);
            if (step == null || shown.size() > 8) return shown;
            shown.add(step);
            if (shown.size() == backAt) {
                screen.onBackPressed();
            } else {
                screen.findViewById(R.id.tutorial_overlay).performClick();
            }
        }
    }

    @Test
    public void tutorialManagerChainsEachScreensStepsAndFlagsTheScreenViewed() {
        // Owner chains after a reset: four steps on the bill screen, two on tax and tip, two on
        // totals, one on the picture screen.
        TutorialManager.resetTutorials(app);
        assertEquals(texts(R.string.tutorial_bill_items, R.string.tutorial_bill_share, R.string.tutorial_bill_people,
                R.string.tutorial_bill_edit), steps(BillActivity.class, true, 0));
        assertEquals(texts(R.string.tutorial_tax_tip_included, R.string.tutorial_tax_tip_edit),
                steps(TaxTipActivity.class, true, 0));
        assertEquals(texts(R.string.tutorial_totals_payment, R.string.tutorial_totals_bday),
                steps(TotalsActivity.class, true, 0));
        assertEquals(texts(R.string.tutorial_picture_checklist), steps(PictureActivity.class, true, 0));
        // Each screen was flagged viewed: a second visit shows nothing.
        assertEquals(texts(), steps(BillActivity.class, true, 0));

        // resetTutorials clears the flags. A joiner's chain leaves out the owner's steps; back
        // on a step goes back one.
        TutorialManager.resetTutorials(app);
        // As a joiner, the bill screen keeps only its first step and totals only its payment step.
        assertEquals(texts(R.string.tutorial_bill_items), steps(BillActivity.class, false, 0));
        assertEquals(texts(R.string.tutorial_totals_payment), steps(TotalsActivity.class, false, 0));
        TutorialManager.resetTutorials(app);
        // backAt 2 presses back on the share step: items and share are recorded, back returns to
        // items, and the full four-step chain follows, six entries in all.
        assertEquals(texts(R.string.tutorial_bill_items, R.string.tutorial_bill_share, R.string.tutorial_bill_items,
                R.string.tutorial_bill_share, R.string.tutorial_bill_people, R.string.tutorial_bill_edit),
                steps(BillActivity.class, true, 2));

        // markTutorialsViewed flags every screen.
        TutorialManager.resetTutorials(app);
        TutorialManager.markTutorialsViewed(app);
        // TaxTipActivity was not visited since the reset, so only markTutorialsViewed explains its
        // empty chain.
        assertEquals(texts(), steps(TaxTipActivity.class, true, 0));
    }
}
