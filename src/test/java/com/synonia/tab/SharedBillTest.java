/*
 * These tests drive the app under Robolectric as one phone, while OtherPhone objects play a second
 * device by sending requests straight to the same server field that the app talks to. Each test
 * starts at phone.launch() and moves through the screens with the Screens helpers. It then
 * advances the phone's clock with waitFor or waitUntil so that the app's background pulls and
 * pushes can run before anything is checked. BillSplitSession.INSTANCE is read directly for ids,
 * totals and flags that the screens don't show. Server settings such as the polling method,
 * long-poll length and service_down change its behaviour mid-test, and the server can be stopped
 * and replaced.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.synonia.tab.payments.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.StubCamera;

/**
 * Joining a bill, live sync between phones and saved bills, from the launcher. This phone is the
 * app; the other phone is played with the requests that the app sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StubCamera.class, StubCamera.PreviewSurface.class})
public class SharedBillTest extends Screens {

    // The owner builds a bill over requests with Soup 4.50 and Steak 20.00, this phone joins it by
    // code and claims Steak, and the claim must reach the server. The owner then adds Wine 9.00
    // and pushes it, and the joiner's list and subtotal must follow: 4.50 + 20.00 + 9.00 = 33.50.
    @Test
    public void joinerClaimsAnItemAndSeesTheOwnersChanges() throws Exception {
        OtherPhone owner = new OtherPhone(server, "owner-phone");
        String id = owner.createBill(item(0, "Soup", "4.50"), item(1, "Steak", "20.00"));
        Activity home = phone.launch();
        home.findViewById(R.id.button_join_bill).performClick();
        ((EditText) home.findViewById(R.id.home_field_share_id)).setText(owner.code);
        tap(home, R.id.button_share_id_submit);
        // waitFor returns the activity on top after the wait, so at 900 ms the home screen is
        // still in front behind the joining dialog.
        assertEquals(home, phone.waitFor(Duration.ofMillis(900))); // the joining dialog is held a second
        assertTrue(((DialogFragment) home.getFragmentManager().findFragmentByTag("joiningdialog")).getDialog().isShowing());
        // Another 100 ms makes a full second, by which point the bill screen has replaced home.
        Activity bill = phone.waitFor(Duration.ofMillis(100));
        assertEquals(BillActivity.class, bill.getClass());
        assertFalse(BillSplitSession.INSTANCE.isOwner());
        // This names this phone's person Bob; tapping row 1 then claims Steak, so the personal
        // subtotal is exactly its 20.00.
        enter(bill, null, "Bob");
        tapRow(bill, 1);
        assertEquals("$20.00", text(bill, R.id.footer_personal_subtotal_amount));
        // The claim is pushed in the background, so the clock is advanced before the owner pulls
        // to look for Bob among the Steak owners.
        phone.waitFor(Duration.ofSeconds(3));
        assertTrue(owner.pull(id).getJSONArray("items").getJSONObject(1).getJSONArray("owners").toString().contains("Bob"));

        owner.items.put(item(2, "Wine", "9.00"));
        // The second argument carries this phone's user id, and the totals screen later shows the
        // birthday message for that user.
        owner.push(id, new JSONArray().put(BillSplitSession.INSTANCE.userId));
        ListView list = bill.findViewById(R.id.itemslist);
        // The third row appears only after the app pulls the owner's push, so this waits up to
        // 5000 for it.
        assertTrue(phone.waitUntil(() -> list.getCount() == 3, 5000));
        assertEquals("33.50", BillSplitSession.INSTANCE.totals.getSubtotal());
        Activity totals = tap(bill, R.id.action_button_next);
        assertEquals(TotalsActivity.class, totals.getClass());
        // The totals title starts with "Your" on the page of this phone's own person.
        assertTrue(text(totals, R.id.totals_title).startsWith("Your"));
        assertEquals(View.VISIBLE, totals.findViewById(R.id.bday_message).getVisibility());
    }

    // Short polling lets the app pick up the joiner's request within a few seconds. Bob joins with
    // the share id, claims Ann's Soup and sends a 4.50 payment to Ann. Ann must see the claim and
    // the payment, and Bob must pull Ann's later Wine with a subtotal of 4.50 + 9.00 = 13.50.
    @Test
    public void ownerAndJoinerSeeEachOthersChanges() throws Exception {
        server.set("polling_method_default", "short");
        Activity bill = ownBill(phone.launch(), "Ann");
        addItem(bill, "Soup", "4.50");
        BillSplitSession s = BillSplitSession.INSTANCE;
        OtherPhone bob = new OtherPhone(server, "joiner-phone");
        // A PUT to /billsplit with the share id is how the second phone joins before it can send
        // its items.
        bob.call("PUT", "/billsplit", new JSONObject().put("share_id", s.shareId));
        JSONObject payment = new JSONObject().put("payment_id", 0).put("amount", 4.5).put("payer_user_id", bob.userId)
                .put("recipient_user_id", s.userId).put("method", 1).put("created", 1);
        JSONObject person = bob.person("Bob", s.items.get(0).getItemId()).put("payments_sent", new JSONArray().put(payment));
        // Bob's person goes up with the list of payments it has sent, so Ann's session should
        // record it as one payment received.
        bob.call("PUT", "/billsplit/" + s.billSplitId + "/items", new JSONObject().put("active", true)
                .put("people", new JSONArray().put(person)).put("battery_delta", 0).put("polling_duration", 0));
        phone.waitFor(Duration.ofSeconds(4)); // the next short poll
        ListView list = bill.findViewById(R.id.itemslist);
        assertTrue(phone.waitUntil(() -> text(list.getChildAt(0), R.id.item_owners).equals("Bob got this"), 5000));
        assertEquals(1, s.getCurrentPerson().getPaymentsReceived().size());

        addItem(bill, "Wine", "9.00");
        phone.waitFor(Duration.ofSeconds(3));
        JSONObject pulled = bob.pull(s.billSplitId);
        assertEquals("Wine", pulled.getJSONArray("items").getJSONObject(1).getString("description"));
        assertEquals("13.50", pulled.getJSONObject("other_amounts").getString("subtotal"));

        // The status bar: dodgy while requests fail, lost when offline, hidden once back.
        server.set("service_down", "true");
        // Tapping a row makes a change for the app to send, and that request fails while the
        // service is down.
        tapRow(bill, 1);
        // The status bar may stay empty for a while after the first failure, so this waits up to
        // three rounds of 3 seconds.
        for (int i = 0; i < 3 && text(bill, R.id.status_bar).isEmpty(); i++) phone.waitFor(Duration.ofSeconds(3));
        assertEquals("Connection is unstable", text(bill, R.id.status_bar));
        // The previous network is kept so that it can be restored later.
        NetworkInfo network = connectivity(null);
        assertEquals("No connection", text(bill, R.id.status_bar));
        String counted = s.runningBatteryDelta; // what polling counted, saved when it stopped
        connectivity(null); // announced again while offline
        // Equal values show that a repeated offline broadcast doesn't change the saved count.
        assertEquals(counted, s.runningBatteryDelta);
        server.set("service_down", "false");
        connectivity(network);
        // The bar is only cleared once both the service and the network are back.
        assertEquals("", text(bill, R.id.status_bar));
    }

    // Each join failure shows its own dialog, and dismissing it returns the join section to a
    // known child.
    @Test
    public void joinErrorsShowTheirDialogs() throws Exception {
        Activity bill = ownBill(phone.launch(), "Ann");
        String ownCode = BillSplitSession.INSTANCE.shareId;
        Activity home = leave(bill);
        ViewSwitcher section = home.findViewById(R.id.switcher_join);
        EditText field = home.findViewById(R.id.home_field_share_id);

        home.findViewById(R.id.button_join_bill).performClick();
        // An empty code sent from the keyboard shows no dialog and returns the switcher to its
        // first child.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.settle();
        assertEquals(0, section.getDisplayedChild());

        // Joining with the share code of this phone's own bill opens the billception dialog.
        join(home, ownCode);
        assertEquals("dialog_join_bill_billception", title(home));
        press(home, R.id.dialog_button_positive);
        assertEquals(0, section.getDisplayedChild());

        // When offline, the no-connection dialog comes up whatever the code is.
        NetworkInfo network = connectivity(null);
        join(home, "nocode");
        assertEquals("dialog_no_connection", title(home));
        press(home, R.id.dialog_button_positive);
        connectivity(network);

        server.stop();
        // The field still holds "nocode", so this submit reaches the stopped server and fails.
        tap(home, R.id.button_share_id_submit);
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals("dialog_join_bill_error", title(home));
        // The new server starts with an empty map, so it knows no bill, and the retry gets "not
        // found" rather than another error.
        server = Phone.startServer(new HashMap<>());
        press(home, R.id.dialog_button_positive); // retry: the new server has no bill with the code
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals("dialog_bill_not_found", title(home));
        press(home, R.id.dialog_button_positive);
        // After "not found", the section is back on the code field and the field has focus, ready
        // for a new code.
        assertEquals(1, section.getDisplayedChild());
        assertTrue(field.hasFocus());
    }

    // One long-poll second keeps the final summary wait short. The test checks the saved-bills
    // list when empty, after a joined bill and an owned bill, on rejoining, and once both bills
    // are past the time limit, when tapping the own bill gives a summary that is shared through a
    // chooser.
    @Test
    public void savedBillsListTheBillsYouCreateOrJoin() throws Exception {
        server.set("long_poll_seconds", "1");
        OtherPhone owner = new OtherPhone(server, "owner-phone");
        String id = owner.createBill(item(0, "Soup", "4.50"));
        TutorialManager.markTutorialsViewed(RuntimeEnvironment.getApplication()); // hidden in Options
        Activity home = leave(ownBill(phone.launch(), "Bob")); // a bill started with Skip is not recorded
        tap(home, R.id.button_saved_bills);
        // No bill has been recorded yet, so the list shows its empty message.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_message).getVisibility());
        tap(home, R.id.button_close_saved_bills);
        assertTrue(home.findViewById(R.id.button_saved_bills).isShown());

        Activity bill = join(home, owner.code);
        enter(bill, null, "Bob");
        tapRow(bill, 0);
        // This bill goes through photo() rather than skipPhoto, so it is recorded and listed as
        // "Your bill".
        bill = photo(tap(leave(bill), R.id.button_new_bill));
        enter(bill, null, "Bob");
        home = leave(bill);
        // The owner adds Wine after this phone has left, so rejoining must pull it and show two
        // items.
        owner.items.put(item(1, "Wine", "9.00"));
        owner.push(id, new JSONArray());
        ListView saved = savedBills(home);
        // The owned bill lists first, then the joined one.
        assertEquals(List.of("Your bill", "Tap to re-enter", "Joined bill", "Tap to rejoin"), rows(saved));

        // Clicking the joined bill at position 1 asks before rejoining.
        saved.performItemClick(saved.getChildAt(1), 1, 1);
        phone.settle();
        assertEquals("dialog_join_saved_bill", title(home));
        press(home, R.id.dialog_button_positive);
        bill = phone.waitFor(Duration.ofSeconds(1));
        assertEquals(BillActivity.class, bill.getClass());
        assertEquals(2, ((ListView) bill.findViewById(R.id.itemslist)).getCount());
        // Bob's earlier Soup claim survives the rejoin, so his subtotal is still 4.50.
        assertEquals("$4.50", text(bill, R.id.footer_personal_subtotal_amount));

        home = leave(bill);
        // Two hours on, both bills are older than the join time limit (an hour).
        JSONArray records = PrefsStore.INSTANCE.getSavedBills(home).toJsonArray();
        // Each record's time_created is moved back 7200000 ms, which is two hours.
        for (int i = 0; i < records.length(); i++) {
            records.getJSONObject(i).put("time_created", records.getJSONObject(i).getLong("time_created") - 7200_000);
        }
        PrefsStore.INSTANCE.setSavedBills(home, new RecentShareList(records));
        saved = savedBills(home);
        // Once past the limit, the owned bill offers a summary and the joined bill shows what was
        // owed, the Soup's 4.50.
        assertEquals(List.of("Your bill", "Tap to view the summary", "Joined bill", "You owed $4.50"), rows(saved));
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        phone.settle();
        assertEquals("dialog_saved_bill_summary", title(home));
        // The summary comes once the bill's last long poll has ended (requests to one URL queue).
        TextView summary = dialog(home).getDialog().findViewById(R.id.dialog_confirm_message);
        assertTrue(phone.waitUntil(() -> summary.getText().toString().startsWith("Cheeseburger: $12.50"), 5000));
        press(home, R.id.dialog_button_positive);
        Intent email = null;
        // This drains every started activity and keeps the last chooser; the shared message inside
        // it must start with the summary text.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) email = started;
        }
        Intent message = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).startsWith(summary.getText().toString()));
    }

    // The owner adds two people without phones, Cy with id -1 and Dan with id -2. This phone pays
    // Dan in cash, and then the owner removes Cy. The payment must still go to Dan, so the
    // selected recipient follows the person and not the list position.
    @Test
    public void aJoinersPaymentKeepsItsRecipientWhenTheOwnerDropsAnother() throws Exception {
        OtherPhone owner = new OtherPhone(server, "owner-phone");
        owner.others.put(owner.person("Cy").put("user_id", -1)).put(owner.person("Dan").put("user_id", -2));
        String id = owner.createBill(item(0, "Soup", "4.50"));
        Activity bill = join(phone.launch(), owner.code);
        enter(bill, null, "Bob");
        tapRow(bill, 0);
        Activity totals = tap(bill, R.id.action_button_next);
        Activity payment = tap(totals, R.id.action_payment);
        tap(payment, R.id.payment_method_cash);
        ListView recipients = payment.findViewById(R.id.recipients_list);
        // With cash chosen, Dan is third in the recipients list.
        assertEquals("Dan", text(recipients.getChildAt(2), R.id.name));
        recipients.performItemClick(recipients.getChildAt(2), 2, 2);
        phone.settle();

        owner.others.remove(0); // the owner takes Cy out of the bill
        owner.push(id, new JSONArray());
        // The list shrinking to two shows that the owner's push has been pulled while the payment
        // screen is open.
        assertTrue(phone.waitUntil(() -> recipients.getCount() == 2, 5000));
        // Pay is tapped twice: the first tap leaves the payment screen up, as in
        // cashPaymentShowsOnPayerAndRecipient, and the second returns to totals.
        tap(payment, R.id.button_pay);
        tap(payment, R.id.button_pay);
        assertEquals(totals, phone.top());
        assertTrue(dialogText(totals, R.id.dialog_confirm_message).endsWith(" to Dan by Cash."));

        // Opened without a payer, the payment screen closes at once.
        assertEquals(totals, phone.start(new Intent(totals, PaymentActivity.class)));
    }

    /** Home, Saved bills: the list. */
    private ListView savedBills(Activity home) {
        tap(home, R.id.button_saved_bills);
        return home.findViewById(R.id.billslist);
    }

    /** The title and subtitle of each saved bill. */
    private static List<String> rows(ListView saved) {
        List<String> rows = new ArrayList<>();
        // Every child except the last is read, so two saved bills give four strings, a title and a
        // subtitle each.
        for (int i = 0; i < saved.getChildCount() - 1; i++) {
            rows.add(text(saved.getChildAt(i), R.id.bill_title));
            rows.add(text(saved.getChildAt(i), R.id.bill_subtitle));
        }
        return rows;
    }

    /** Back, and leave the bill: the home screen. */
    private Activity leave(Activity bill) {
        // This presses back up to three times until a dialog shows, then confirms it, which
        // returns the home screen.
        for (int i = 0; i < 3 && dialog(bill) == null; i++) phone.back(); // a tutorial takes the first back
        return press(bill, R.id.dialog_button_positive);
    }

    /** Switches the phone's network (null: offline), as the system announces it. */
    private NetworkInfo connectivity(NetworkInfo network) {
        // The system service comes from the application context so that the broadcast reaches
        // receivers registered app-wide.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // The shadow changes the active network first, so that a receiver reading it after the
        // broadcast sees the new state.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One second lets the receivers react before the caller checks the status bar or dialogs.
        phone.waitFor(Duration.ofSeconds(1));
        return before;
    }

    /** New bill, skip the photo, add yourself: the owner's bill screen. */
    private Activity ownBill(Activity home, String name) {
        Activity bill = skipPhoto(tap(home, R.id.button_new_bill));
        // The first person's name goes into the dialog that opens on the new bill, so no
        // add-person tap is needed.
        enter(bill, null, name);
        return bill;
    }

    /** Join bill, type the code, submit, and the second that the joining dialog is held: the screen then. */
    private Activity join(Activity home, String code) {
        tap(home, R.id.button_join_bill);
        ((EditText) home.findViewById(R.id.home_field_share_id)).setText(code);
        tap(home, R.id.button_share_id_submit);
        // On success this is the bill screen; on failure it is home with an error dialog showing.
        return phone.waitFor(Duration.ofSeconds(1));
    }

    // This builds an item as the server stores it: the amount is a number parsed from the text,
    // with no updates, not original and not deleted.
    static JSONObject item(int id, String name, String amount) throws Exception {
        return new JSONObject().put("item_id", id).put("description", name).put("amount", Double.parseDouble(amount))
                .put("num_updates", 0).put("is_original", false).put("is_deleted", false);
    }
}
