/*
 * Drives the owner's side of a bill through Phone: launch, New bill to the camera, photo or skip
 * to BillActivity, then edit dialogs, item rows and BillSplitSession.INSTANCE, which the tests
 * read directly. Helpers fall into actions, which settle so the screen is current, and readers,
 * which rebuild row text from the list adapter. Tutorials are marked viewed before each test, and
 * the top screen is paused after each one. Leaving and returning are done with direct
 * Instrumentation lifecycle calls, outside Phone's stack.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.StubCamera;

/**
 * The owner's bill from the launcher: photo or skip, editing, and the bill across a pause. The bill
 * screens time the session with the wall clock: instrumented, they read the phone's clock, which
 * phone.waitFor moves on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {StubCamera.class, StubCamera.PreviewSurface.class},
        instrumentedPackages = "com.synonia.tab.BaseBillActivity")
public class OwnerBillTest extends Screens {

    @Before
    public void hideTutorials() {
        // Runs before every test, so no tutorial overlay sits over the bill screens' dialogs.
        TutorialManager.markTutorialsViewed(RuntimeEnvironment.getApplication()); // hidden in Options
    }

    @After
    public void turnScreenOff() {
        // the screen goes off: the app's dialog queue is left idle for the next test in this sandbox
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone.top());
        phone.settle();
    }

    @Test
    public void photoOfAReceiptListsItsItems() {
        Activity bill = photo(newBill());

        assertEquals(BillActivity.class, bill.getClass());
        // The stub receipt's three lines become three rows with no owners yet, hence the trailing
        // space after each price.
        assertEquals(List.of("Cheeseburger $12.50 ", "Caesar salad $9.75 ", "Iced tea $3.25 "), rows(bill));
        // The share code shown must equal the session's shareId.
        assertEquals("Share code: " + BillSplitSession.INSTANCE.shareId, text(bill, R.id.quickreturn_message));
    }

    @Test
    public void uploadErrorsOfferTheirWayOn() throws Exception {
        // An empty file as the stub's receipt makes the upload yield no items, which the app
        // answers with the empty-bill dialog.
        File empty = File.createTempFile("receipt", ".txt");
        empty.deleteOnExit();
        server.set("receipt_file", empty.getPath());
        Activity camera = newBill();
        Activity picture = photo(camera);
        assertEquals("dialog_empty_bill", title(picture));
        // New photo returns to the same camera instance rather than a new one.
        assertEquals(camera, press(picture, R.id.dialog_button_negative)); // New photo
        // OK accepts the empty result and opens a bill with no rows.
        Activity bill = press(photo(camera), R.id.dialog_button_positive); // OK: an empty bill
        assertEquals(BillActivity.class, bill.getClass());
        assertEquals(List.of(), rows(bill));

        server.set("receipt_file", "stubs/server/receipt.txt");
        server.set("service_down", "true");
        // Naming the owner closes the add-person dialog, so back reaches the leave-bill prompt.
        addPerson(bill, "Ann");
        camera = newBill(leaveBill(bill));
        picture = photo(camera);
        assertEquals("dialog_service_down", title(picture));
        press(picture, R.id.dialog_button_positive);
        server.set("service_down", "false");

        // The active network is saved so that it can be put back after the no-connection case.
        ConnectivityManager connectivity = (ConnectivityManager) picture.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(picture, R.id.action_button_next);
        assertEquals("dialog_no_connection", title(picture));
        press(picture, R.id.dialog_button_positive);
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With the server stopped, the upload fails and the app offers a retry. A fresh server on
        // the same port then lets the retry succeed.
        server.stop();
        next(picture);
        assertEquals("dialog_retry_upload", title(picture));
        server = Phone.startServer(new HashMap<>());
        press(picture, R.id.dialog_button_positive);
        // The retried upload is real network traffic, so the wait is bounded by ten seconds of
        // wall clock.
        phone.waitUntil(() -> phone.top() instanceof BillActivity, 10000);
        assertEquals(3, rows(phone.top()).size());
    }

    @Test
    public void skippingThePhotoOpensAnEmptyBillOfTheOwner() {
        Activity bill = skipPhoto(newBill());

        assertEquals(BillActivity.class, bill.getClass());
        assertEquals(List.of(), rows(bill));
        // Skipping the photo still makes this user the owner of the new bill.
        assertTrue(BillSplitSession.INSTANCE.isOwner());
        assertEquals("dialog_add_person", title(bill));
        // The first add-person dialog asks for the user's own name.
        assertEquals("What's your name?", dialogText(bill, R.id.dialog_edit_title));
        addPerson(bill, "Ann");
        assertEquals("Share code: " + BillSplitSession.INSTANCE.shareId, text(bill, R.id.quickreturn_message));
        tap(bill, R.id.action_button_next);
        // Next with no items stops at a dialog instead of moving on.
        assertEquals("dialog_no_items", title(bill));
    }

    @Test
    public void ownerAddsPeopleSharesDividesEditsAndDeletesItems() {
        Activity bill = photo(newBill());
        // yourself first: the dialog stays until a name is saved
        dialog(bill).getDialog().findViewById(R.id.dialog_button_negative).performClick();
        dialog(bill).getDialog().onBackPressed();
        // settle lets any dismissal run, so the title check proves the dialog is still up.
        phone.settle();
        assertEquals("dialog_add_person", title(bill));
        addPerson(bill, "Ann");
        tap(bill, R.id.add_person_button);
        assertEquals("Add person", dialogText(bill, R.id.dialog_edit_title));
        addPerson(bill, "Bea");
        bill.findViewById(R.id.add_person_button).performClick();
        addPerson(bill, "Cy");
        PersonList people = BillSplitSession.INSTANCE.people;
        // Added people get ids counting down from -1 and the owner keeps their own userId. The
        // list is newest first: Cy -2, Bea -1, then Ann.
        assertEquals(List.of(-2, -1, BillSplitSession.INSTANCE.userId), List.of(people.get(0).getUserId(), people.get(1).getUserId(), people.get(2).getUserId()));

        // Cy is selected: tap the burger twice (on, off), then Bea and Ann share it
        tapRow(bill, 0);
        // With Cy selected, one tap gives the row to Cy and a second tap takes it back.
        assertEquals("Cheeseburger $12.50 Cy got this", rows(bill).get(0));
        tapRow(bill, 0);
        tapPerson(bill, 1);
        tapRow(bill, 0);
        tapPerson(bill, 2);
        tapRow(bill, 0);
        assertEquals("Cheeseburger $12.50 Bea & Ann shared this", rows(bill).get(0));
        // An item with an owner counts as settled; the salad still has none.
        assertTrue(BillSplitSession.INSTANCE.items.get(0).isSettled());
        assertFalse(BillSplitSession.INSTANCE.items.get(1).isSettled());

        // the tea divided two ways to the cent, the salad edited, then deleted, a pie added
        longPressRow(bill, 2);
        assertEquals(View.VISIBLE, row(bill, 2).findViewById(R.id.edit_tray).getVisibility());
        row(bill, 2).findViewById(R.id.divide_button).performClick();
        phone.settle();
        // Dividing the 3.25 tea two ways gives rows of 1.62 and 1.63: the cent that does not split
        // evenly goes to the second.
        enter(bill, null, "2");
        longPressRow(bill, 1);
        row(bill, 1).findViewById(R.id.edit_button).performClick();
        phone.settle();
        // The edit dialog opens prefilled with the salad's name and its plain price, without the
        // dollar sign.
        assertEquals("Caesar salad 9.75", dialogText(bill, R.id.dialog_edit_field_name) + " " + dialogText(bill, R.id.dialog_edit_field_value));
        enter(bill, "Soup", "4");
        assertEquals("Soup $4.00 ", rows(bill).get(1));
        longPressRow(bill, 1);
        row(bill, 1).findViewById(R.id.delete_button).performClick();
        phone.settle();
        // Delete asks first; the positive button removes the row.
        press(bill, R.id.dialog_button_positive);
        addItem(bill, "Pie", "5.5");
        // With the salad gone, the tea halves move up and the pie is added last.
        assertEquals(List.of("Cheeseburger $12.50 Bea & Ann shared this", "Iced tea $1.62 ", "Iced tea $1.63 ", "Pie $5.50 "), rows(bill));

        tap(bill, R.id.quickreturn_message);
        assertEquals("dialog_share_code_info", title(bill));
        press(bill, R.id.dialog_button_positive);

        // the name is remembered for the next bill
        bill = skipPhoto(newBill(leaveBill(bill)));
        // The next bill's add-person dialog comes prefilled with the saved name.
        assertEquals("Ann", dialogText(bill, R.id.dialog_edit_field_value));
    }

    @Test
    public void theBillOutlivesItsProcessAndExitsAfterAnHourAlone() {
        Activity bill = photo(newBill());
        addPerson(bill, "Ann");
        bill.findViewById(R.id.add_person_button).performClick();
        addPerson(bill, "Bea");
        tapRow(bill, 2);
        String shareId = BillSplitSession.INSTANCE.shareId;
        List<String> shown = rows(bill);

        // the user leaves, the process is ended, and the system brings the bill screen back
        Bundle state = leave(bill);
        // Clearing the session, the user id and the session timer imitates a fresh process, so
        // everything the restored screen shows must come from the Bundle.
        BillSplitSession.INSTANCE.reset();
        BillSplitSession.INSTANCE.userId = 0;
        BaseBillActivity.resetSessionTimer();
        // Built outside Phone's stack from the saved state, and torn down by hand below.
        ActivityController<BillActivity> restored = Robolectric.buildActivity(BillActivity.class).setup(state);
        phone.settle();
        assertEquals(shown, rows(restored.get()));
        // tapRow with Bea selected made the tea hers, and that survives the restore.
        assertEquals("Iced tea $3.25 Bea got this", shown.get(2));
        assertEquals(shareId, BillSplitSession.INSTANCE.shareId);
        assertEquals(List.of("Bea", "Ann"), List.of(BillSplitSession.INSTANCE.people.get(0).getName(), BillSplitSession.INSTANCE.people.get(1).getName()));
        // No add-person dialog reappears, because a name had already been saved.
        assertNull(dialog(restored.get()));
        restored.pause().stop().destroy();

        // back after half an hour: still the bill; after over an hour: a new camera (and home) with a fresh session
        phone.waitFor(Duration.ofMinutes(30));
        // back returns what settle leaves on top, so equality shows that 30 minutes, under the
        // hour, starts no new screen.
        assertEquals(bill, back(bill));
        leave(bill);
        // Sixty-one minutes is just past the hour, so returning ends the session and lands on home
        // with an empty item list.
        phone.waitFor(Duration.ofMinutes(61));
        assertEquals(HomeActivity.class, back(bill).getClass());
        assertEquals(0, BillSplitSession.INSTANCE.items.size());
    }

    @Test
    public void editDialogsTakeOnlyValidNamesAndAmounts() {
        Activity bill = skipPhoto(newBill());

        // names: five letters at most, not blank, none already in the bill (any case)
        assertEquals("Annab", type(bill, "Annabel"));
        assertEquals(bill.getString(R.string.dialog_add_person_length_message), dialogText(bill, R.id.dialog_edit_error_message));
        // Saves Annab as the owner, which the case check below compares against.
        press(bill, R.id.dialog_button_positive);
        tap(bill, R.id.add_person_button);
        type(bill, "  ");
        assertFalse(saveEnabled(bill));
        // ANNAB differs from the owner's Annab only in case and is still refused.
        type(bill, "\bANNAB");
        assertFalse(saveEnabled(bill));
        assertEquals(bill.getString(R.string.dialog_add_person_taken_message), dialogText(bill, R.id.dialog_edit_error_message));
        type(bill, "\bBea");
        assertTrue(saveEnabled(bill));
        press(bill, R.id.dialog_button_negative);

        // prices: two decimals, five digits before the point, above zero, and a name
        ListView list = bill.findViewById(R.id.itemslist);
        // In the empty bill, the list's first child is not an item row, since rows() skips it.
        // Tapping it opens an item dialog with an empty name, which is why Save waits for a name.
        list.getChildAt(0).performClick();
        phone.settle();
        // A third decimal is not accepted: 12.345 stays 12.34.
        assertEquals("12.34", type(bill, "12.345"));
        assertFalse(saveEnabled(bill));
        ((EditText) dialog(bill).getDialog().findViewById(R.id.dialog_edit_field_name)).setText("Pie");
        assertTrue(saveEnabled(bill));
        // Six digits before the point are too many; five is the limit.
        type(bill, "\b123456");
        assertFalse(saveEnabled(bill));
        assertEquals(bill.getString(R.string.dialog_price_too_big_message), dialogText(bill, R.id.dialog_edit_error_message));
        ((EditText) dialog(bill).getDialog().findViewById(R.id.dialog_edit_field_name)).setText("Pies");
        assertFalse(saveEnabled(bill)); // the price is still too big
        assertEquals(bill.getString(R.string.dialog_price_too_big_message), dialogText(bill, R.id.dialog_edit_error_message));
        ((EditText) dialog(bill).getDialog().findViewById(R.id.dialog_edit_field_value)).setText("12345,6"); // a German keyboard
        // The comma is taken as the decimal point, so 12345,6 passes.
        assertTrue(saveEnabled(bill));
        // 0. parses to zero, which is not above zero.
        type(bill, "\b0.");
        assertFalse(saveEnabled(bill));
        // 12345.67, the largest shape allowed, passes and clears the error text.
        type(bill, "\b12345.67");
        assertTrue(saveEnabled(bill));
        assertEquals("", dialogText(bill, R.id.dialog_edit_error_message));
        // The item is saved at 10, which sets the total for the discount check below.
        type(bill, "\b10");
        press(bill, R.id.dialog_button_positive);

        // divide: 2 to 50 ways
        longPressRow(bill, 0);
        row(bill, 0).findViewById(R.id.divide_button).performClick();
        phone.settle();
        // One way is refused and 5 accepted; then the appended 1 makes 51, which is refused, so
        // the bounds are 2 to 50.
        type(bill, "1");
        assertFalse(saveEnabled(bill));
        type(bill, "\b5");
        assertTrue(saveEnabled(bill));
        type(bill, "1");
        assertFalse(saveEnabled(bill));
        press(bill, R.id.dialog_button_negative);

        // discounts: not more than the bill
        Activity taxTip = tap(bill, R.id.action_button_next);
        tap(taxTip, R.id.discounts);
        // With a 10.00 bill a discount of 10 is allowed, but the appended 0 makes 100, which is
        // refused.
        type(taxTip, "10");
        assertTrue(saveEnabled(taxTip));
        type(taxTip, "0");
        assertFalse(saveEnabled(taxTip));
        assertEquals(taxTip.getString(R.string.dialog_edit_discounts_invalid_message), dialogText(taxTip, R.id.dialog_edit_error_message));
    }

    // ---- the user's actions

    private Activity newBill() {
        return newBill(phone.launch());
    }

    // Checking for home first makes a flow that lands elsewhere fail here rather than at a missing
    // button.
    private Activity newBill(Activity home) {
        assertEquals(HomeActivity.class, home.getClass());
        return tap(home, R.id.button_new_bill);
    }

    private Activity leaveBill(Activity bill) {
        // Back on a bill does not leave at once; it opens a confirmation, which is checked by its
        // title.
        bill.onBackPressed();
        phone.settle();
        assertEquals("dialog_leave_bill", title(bill));
        // Confirming returns whatever is then on top, the home screen that newBill(Activity)
        // expects.
        return press(bill, R.id.dialog_button_positive);
    }

    private void addPerson(Activity bill, String name) {
        // Settles first, so a dialog opened by the previous step is up before typing.
        phone.settle();
        enter(bill, null, name);
    }

    /** Types into the value field of the open edit dialog (a leading "\b" clears it first); returns its text. */
    private String type(Activity activity, String keys) {
        EditText field = dialog(activity).getDialog().findViewById(R.id.dialog_edit_field_value);
        // Clearing happens only for a leading backspace. Every \b is then stripped, so one in the
        // middle is simply dropped.
        if (keys.startsWith("\b")) field.getText().clear();
        // Appending one character at a time sends each through the field's input filters and text
        // watchers, as typing would.
        for (char key : keys.replace("\b", "").toCharArray()) field.getText().append(key);
        phone.settle();
        // Returns what the field kept, which shows what the filters refused.
        return field.getText().toString();
    }

    private static boolean saveEnabled(Activity activity) {
        return dialog(activity).getDialog().findViewById(R.id.dialog_button_positive).isEnabled();
    }

    private void longPressRow(Activity bill, int index) {
        row(bill, index).performLongClick();
        // Waits a second of looper time for the long-press edit tray to show.
        phone.waitFor(Duration.ofSeconds(1));
    }

    /** Leaves the app from this screen as the home button does; returns the state it saved. */
    private Bundle leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Bundle state = new Bundle();
        instrumentation.callActivityOnPause(activity);
        // Saves into a new Bundle between pause and stop, giving the test the exact state a
        // restart would restore from.
        instrumentation.callActivityOnSaveInstanceState(activity, state);
        instrumentation.callActivityOnStop(activity);
        // These direct calls bypass Phone, so its stopped set still lists nothing for this screen.
        phone.settle();
        return state;
    }

    /** Comes back to the app's screen that was left. */
    private Activity back(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Restart, start and resume is the system's order for a stopped screen coming back. settle
        // then returns whatever is on top, which is a new screen if the session ended.
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        return phone.settle();
    }

    // ---- what the screen shows

    /** Each item row as "name price owners". */
    private static List<String> rows(Activity bill) {
        ListView list = bill.findViewById(R.id.itemslist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Views are built fresh with a null convertView, so rows scrolled out of sight are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            // List entries without an item_name view are not items.
            if (row.findViewById(R.id.item_name) == null) continue;
            // Three fields joined with single spaces; an empty owners field leaves a trailing
            // space, as in "Cheeseburger $12.50 ".
            rows.add(text(row, R.id.item_name) + " " + text(row, R.id.item_price) + " " + text(row, R.id.item_owners));
        }
        return rows;
    }
}
