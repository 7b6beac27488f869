package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BillServer;

/**
 * Joining a bill, live sync between phones and saved bills, from the launcher. This phone is the
 * app; the other phone is played with the requests that the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedBillTest {

    private BillServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = Phone.startServer(new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void joinerClaimsAnItemAndSeesTheOwnersChanges() throws Exception {
        Other owner = new Other(server, "owner-phone");
        String id = owner.createBill(item(0, "Soup", "4.50"), item(1, "Steak", "20.00"));
        Activity home = phone.launch();
        home.findViewById(R.id.button_join_bill).performClick();
        ((EditText) home.findViewById(R.id.home_field_share_id)).setText(owner.code);
        home.findViewById(R.id.button_share_id_submit).performClick();
        phone.settle();
        assertEquals(home, phone.waitFor(Duration.ofMillis(900))); // the joining dialog is held a second
        assertTrue(((DialogFragment) home.getFragmentManager().findFragmentByTag("joiningdialog")).getDialog().isShowing());
        Activity bill = phone.waitFor(Duration.ofMillis(100));
        assertEquals(BillActivity.class, bill.getClass());
        assertFalse(BillSplitSession.INSTANCE.isOwner());
        enter(bill, null, "Bob");
        tapRow(bill, 1);
        assertEquals("$20.00", text(bill, R.id.footer_personal_subtotal_amount));
        phone.waitFor(Duration.ofSeconds(3));
        assertTrue(owner.pull(id).getJSONArray("items").getJSONObject(1).getJSONArray("owners").toString().contains("Bob"));

        owner.items.put(item(2, "Wine", "9.00"));
        owner.push(id, new JSONArray().put(BillSplitSession.INSTANCE.userId));
        ListView list = bill.findViewById(R.id.itemslist);
        assertTrue(phone.waitUntil(() -> list.getCount() == 3, 5000));
        assertEquals("33.50", BillSplitSession.INSTANCE.totals.getSubtotal());
        bill.findViewById(R.id.action_button_next).performClick();
        Activity totals = phone.settle();
        assertEquals(TotalsActivity.class, totals.getClass());
        assertTrue(text(totals, R.id.totals_title).startsWith("Your"));
        assertEquals(View.VISIBLE, totals.findViewById(R.id.bday_message).getVisibility());
    }

    @Test
    public void ownerAndJoinerSeeEachOthersChanges() throws Exception {
        server.set("polling_method_default", "short");
        Activity bill = ownBill(phone.launch(), "Ann");
        addItem(bill, "Soup", "4.50");
        BillSplitSession s = BillSplitSession.INSTANCE;
        Other bob = new Other(server, "joiner-phone");
        bob.call("PUT", "/billsplit", new JSONObject().put("share_id", s.shareId));
        JSONObject payment = new JSONObject().put("payment_id", 0).put("amount", 4.5).put("payer_user_id", bob.userId)
                .put("recipient_user_id", s.userId).put("method", 1).put("created", 1);
        JSONObject person = bob.person("Bob", s.items.get(0).getItemId()).put("payments_sent", new JSONArray().put(payment));
        bob.call("PUT", "/billsplit/" + s.billSplitId + "/items", new JSONObject().put("active", true)
                .put("people", new JSONArray().put(person)).put("battery_delta", 0).put("polling_duration", 0));
        phone.waitFor(Duration.ofSeconds(4)); // the next short poll
        ListView list = bill.findViewById(R.id.itemslist);
        assertTrue(phone.waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.item_owners)).getText().toString()
                .equals("Bob got this"), 5000));
        assertEquals(1, s.getCurrentPerson().getPaymentsReceived().size());

        addItem(bill, "Wine", "9.00");
        phone.waitFor(Duration.ofSeconds(3));
        JSONObject pulled = bob.pull(s.billSplitId);
        assertEquals("Wine", pulled.getJSONArray("items").getJSONObject(1).getString("description"));
        assertEquals("13.50", pulled.getJSONObject("other_amounts").getString("subtotal"));

        // The status bar: dodgy while requests fail, lost when offline, hidden once back.
        server.set("service_down", "true");
        tapRow(bill, 1);
        for (int i = 0; i < 3 && text(bill, R.id.status_bar).isEmpty(); i++) phone.waitFor(Duration.ofSeconds(3));
        assertEquals("Connection is unstable", text(bill, R.id.status_bar));
        NetworkInfo network = connectivity(null);
        assertEquals("No connection", text(bill, R.id.status_bar));
        server.set("service_down", "false");
        connectivity(network);
        assertEquals("", text(bill, R.id.status_bar));
    }

    @Test
    public void joinErrorsShowTheirDialogs() throws Exception {
        Activity bill = ownBill(phone.launch(), "Ann");
        String ownCode = BillSplitSession.INSTANCE.shareId;
        Activity home = leave(bill);
        ViewSwitcher section = home.findViewById(R.id.switcher_join);
        EditText field = home.findViewById(R.id.home_field_share_id);

        home.findViewById(R.id.button_join_bill).performClick();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.settle();
        assertEquals(0, section.getDisplayedChild());

        join(home, ownCode);
        assertEquals(R.string.dialog_join_bill_billception, title(home));
        press(home, R.id.dialog_button_positive);
        assertEquals(0, section.getDisplayedChild());

        NetworkInfo network = connectivity(null);
        join(home, "nocode");
        assertEquals(R.string.dialog_no_connection, title(home));
        press(home, R.id.dialog_button_positive);
        connectivity(network);

        server.stop();
        home.findViewById(R.id.button_share_id_submit).performClick();
        phone.settle();
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(R.string.dialog_join_bill_error, title(home));
        server = Phone.startServer(new HashMap<>());
        press(home, R.id.dialog_button_positive); // retry: the new server has no bill with the code
        phone.waitFor(Duration.ofSeconds(1));
        assertEquals(R.string.dialog_bill_not_found, title(home));
        press(home, R.id.dialog_button_positive);
        assertEquals(1, section.getDisplayedChild());
        assertTrue(field.hasFocus());
    }

    @Test
    public void savedBillsListTheBillsYouCreateOrJoin() throws Exception {
        server.set("long_poll_seconds", "1");
        Other owner = new Other(server, "owner-phone");
        String id = owner.createBill(item(0, "Soup", "4.50"));
        Activity home = phone.launch();
        home.findViewById(R.id.button_saved_bills).performClick();
        phone.settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_message).getVisibility());
        home.findViewById(R.id.button_close_saved_bills).performClick();
        phone.settle();
        assertTrue(home.findViewById(R.id.button_saved_bills).isShown());

        Activity bill = join(home, owner.code);
        enter(bill, null, "Bob");
        tapRow(bill, 0);
        bill = ownBill(leave(bill), "Bob");
        addItem(bill, "Tea", "2.00");
        home = leave(bill);
        owner.items.put(item(1, "Wine", "9.00"));
        owner.push(id, new JSONArray());
        ListView saved = savedBills(home);
        assertEquals(List.of("Your bill", "Tap to re-enter", "Joined bill", "Tap to rejoin"), rows(saved));

        saved.performItemClick(saved.getChildAt(1), 1, 1);
        phone.settle();
        assertEquals(R.string.dialog_join_saved_bill, title(home));
        press(home, R.id.dialog_button_positive);
        bill = phone.waitFor(Duration.ofSeconds(1));
        assertEquals(BillActivity.class, bill.getClass());
        assertEquals(2, ((ListView) bill.findViewById(R.id.itemslist)).getCount());
        assertEquals("$4.50", text(bill, R.id.footer_personal_subtotal_amount));

        home = leave(bill);
        // Two hours on, both bills are older than the join time limit (an hour).
        JSONArray records = PrefsStore.INSTANCE.getSavedBills(home).toJsonArray();
        for (int i = 0; i < records.length(); i++) {
            records.getJSONObject(i).put("time_created", records.getJSONObject(i).getLong("time_created") - 7200_000);
        }
        PrefsStore.INSTANCE.setSavedBills(home, new RecentShareList(records));
        saved = savedBills(home);
        assertEquals(List.of("Your bill", "Tap to view the summary", "Joined bill", "You owed $4.50"), rows(saved));
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        phone.settle();
        assertEquals(R.string.dialog_saved_bill_summary, title(home));
        // The summary comes once the bill's last long poll has ended (requests to one URL queue).
        TextView summary = dialog(home).getDialog().findViewById(R.id.dialog_confirm_message);
        assertTrue(phone.waitUntil(() -> summary.getText().toString().startsWith("Tea: $2.00"), 5000));
        press(home, R.id.dialog_button_positive);
        Intent email = null;
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) email = started;
        }
        Intent message = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).startsWith(summary.getText().toString()));
    }

    /** Home, Saved bills: the list. */
    private ListView savedBills(Activity home) {
        home.findViewById(R.id.button_saved_bills).performClick();
        phone.settle();
        return home.findViewById(R.id.billslist);
    }

    /** The title and subtitle of each saved bill. */
    private static List<String> rows(ListView saved) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < saved.getChildCount() - 1; i++) {
            rows.add(((TextView) saved.getChildAt(i).findViewById(R.id.bill_title)).getText().toString());
            rows.add(((TextView) saved.getChildAt(i).findViewById(R.id.bill_subtitle)).getText().toString());
        }
        return rows;
    }

    /** Back, and leave the bill: the home screen. */
    private Activity leave(Activity bill) {
        for (int i = 0; i < 3 && dialog(bill) == null; i++) phone.back(); // a tutorial takes the first back
        return press(bill, R.id.dialog_button_positive);
    }

    private static int title(Activity activity) {
        return dialog(activity).getArguments().getInt("dialog_title");
    }

    /** Switches the phone's network (null: offline), as the system announces it. */
    private NetworkInfo connectivity(NetworkInfo network) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.waitFor(Duration.ofSeconds(1));
        return before;
    }

    /** New bill, skip the photo, add yourself: the owner's bill screen. */
    private Activity ownBill(Activity home, String name) {
        home.findViewById(R.id.button_new_bill).performClick();
        Activity camera = phone.settle();
        camera.findViewById(R.id.skip_button).performClick();
        phone.settle();
        Activity bill = press(camera, R.id.dialog_button_positive);
        enter(bill, null, name);
        return bill;
    }

    private void addItem(Activity bill, String name, String price) {
        ListView list = bill.findViewById(R.id.itemslist);
        list.getChildAt(list.getChildCount() - 1).performClick();
        phone.settle();
        enter(bill, name, price);
    }

    private void enter(Activity activity, String name, String value) {
        android.app.Dialog d = dialog(activity).getDialog();
        if (name != null) ((EditText) d.findViewById(R.id.dialog_edit_field_name)).setText(name);
        ((EditText) d.findViewById(R.id.dialog_edit_field_value)).setText(value);
        d.findViewById(R.id.dialog_button_positive).performClick();
        phone.settle();
    }

    private Activity press(Activity activity, int button) {
        dialog(activity).getDialog().findViewById(button).performClick();
        return phone.settle();
    }

    /** Join bill, type the code, submit, and the second that the joining dialog is held: the screen then. */
    private Activity join(Activity home, String code) {
        home.findViewById(R.id.button_join_bill).performClick();
        phone.settle();
        ((EditText) home.findViewById(R.id.home_field_share_id)).setText(code);
        home.findViewById(R.id.button_share_id_submit).performClick();
        phone.settle();
        return phone.waitFor(Duration.ofSeconds(1));
    }

    private void tapRow(Activity bill, int index) {
        ListView list = bill.findViewById(R.id.itemslist);
        list.performItemClick(list.getChildAt(index), index, index);
        phone.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog on top of the screen. */
    private static DialogFragment dialog(Activity activity) {
        DialogFragment top = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) top = (DialogFragment) f;
        }
        return top;
    }

    static JSONObject item(int id, String name, String amount) throws Exception {
        return new JSONObject().put("item_id", id).put("description", name).put("amount", Double.parseDouble(amount))
                .put("num_updates", 0).put("is_original", false).put("is_deleted", false);
    }

    /** Another phone, played with the requests that the app sends (AnalyticsBuilder's JSON). */
    static class Other {
        final BillServer server;
        final int userId;
        String code;
        final JSONArray items = new JSONArray();

        Other(BillServer server, String uuid) throws Exception {
            this.server = server;
            userId = call("POST", "/preflight", new JSONObject().put("user_data", new JSONObject().put("uuid", uuid))).getInt("user_id");
        }

        /** Creates a bill with these items, as the owner's phone does (create, then push). */
        String createBill(JSONObject... lines) throws Exception {
            JSONObject bill = call("POST", "/billsplit", new JSONObject().put("internal", false));
            code = bill.getString("share_id");
            for (JSONObject line : lines) items.put(line);
            push(bill.getString("billsplit_id"), new JSONArray());
            return bill.getString("billsplit_id");
        }

        /** The owner's push: its person, the items, the amounts and the birthday people. */
        void push(String id, JSONArray birthdays) throws Exception {
            double subtotal = 0;
            for (int i = 0; i < items.length(); i++) subtotal += items.getJSONObject(i).getDouble("amount");
            call("PUT", "/billsplit/" + id + "/items", new JSONObject().put("active", true).put("people", new JSONArray().put(person("Ann")))
                    .put("items", items).put("other_amounts", new JSONObject().put("subtotal", String.format(Locale.ROOT, "%.2f", subtotal))
                            .put("included_tip", "0.00").put("user_tip", "0.00").put("discounts", "0.00").put("tax", "0.00"))
                    .put("birthday_people", birthdays).put("battery_delta", 0).put("polling_duration", 0));
        }

        JSONObject pull(String id) throws Exception {
            return call("GET", "/billsplit/" + id + "/items", null);
        }

        JSONObject person(String name, int... claimed) throws Exception {
            JSONArray ids = new JSONArray();
            for (int c : claimed) ids.put(c);
            return new JSONObject().put("user_id", userId).put("name", name).put("state", 1).put("cc", "")
                    .put("is_birthday", false).put("venmo_data", new JSONObject()).put("payments_sent", new JSONArray())
                    .put("payments_received", new JSONArray()).put("items", ids);
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-USER-ID", String.valueOf(userId));
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
