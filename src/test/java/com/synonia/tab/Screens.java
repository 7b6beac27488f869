/*
 * Base class for the app-level tests: before each test it resets the static session user and
 * DialogQueue, starts a BillServer with no settings, grants the camera permission and creates a
 * Phone, and after each test it stops the server and clears the queue again. The action helpers
 * click views and then call phone.settle, returning the screen now on top so a test can follow the
 * app from screen to screen. The reader helpers find the resumed BaseDialogFragment and read texts
 * from it or from the screen. request and OtherPhone send raw JSON over HTTP to the same server as
 * a second device, identified by the X-USER-ID header, so a test can build or join bills beside
 * the app.
 */
package com.synonia.tab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BillServer;

/**
 * What the job tests share: a phone with the camera permission and the stand-in server, the
 * user's actions on the screens (each followed by phone.settle()), and what the screens show.
 */
public abstract class Screens {
    /**
     * A new server is started for each test and stopped in stopServer.
     */
    protected BillServer server;
    protected Phone phone;

    @Before
    public void startServerAndPhone() throws Exception {
        // a new process has no user yet and an empty dialog queue; the sandbox keeps the last test's
        BillSplitSession.INSTANCE.userId = 0;
        // Cleared before the new phone starts, so no dialog left from the last test appears on its
        // screens.
        clearDialogQueue();
        // Starts with no settings; tests add them later with server.set.
        server = Phone.startServer(Map.of());
        // Granted before the Phone is made, so the first start already finds the permission.
        grantCamera();
        phone = new Phone();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared here too because the queue is static and outlives the test in the sandbox.
        clearDialogQueue();
    }

    /** Grants the camera permission, as the user does on the first start. */
    public static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Empties the app-wide, static dialog queue. */
    private static void clearDialogQueue() {
        DialogQueue.INSTANCE.stopQueue();
        DialogQueue.INSTANCE.onDialogDismissed(false, false);
        DialogQueue.INSTANCE.clearQueue();
    }

    // ---- the user's actions

    /** Taps a view of the screen; returns the screen then on top. */
    protected Activity tap(Activity activity, int id) {
        // performClick runs the listener at once; settle then runs whatever the click posted and
        // reports the screen on top.
        activity.findViewById(id).performClick();
        return phone.settle();
    }

    /** Presses a button of the dialog on the screen; returns the screen then on top. */
    protected Activity press(Activity activity, int button) {
        // dialog returns null when no dialog is resumed, so this is called only when a dialog is
        // expected.
        dialog(activity).getDialog().findViewById(button).performClick();
        return phone.settle();
    }

    /** Types into the open edit dialog (the name, unless null, then the value field) and saves. */
    protected void enter(Activity activity, String name, String value) {
        Dialog dialog = dialog(activity).getDialog();
        // A null name leaves the name field untouched, for dialogs that edit only a value.
        if (name != null) ((EditText) dialog.findViewById(R.id.dialog_edit_field_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_edit_field_value)).setText(value);
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        phone.settle();
    }

    /** Skip on the camera, then OK: the owner's empty bill, which asks for the owner's name. */
    protected Activity skipPhoto(Activity camera) {
        tap(camera, R.id.skip_button);
        // The OK is pressed on the dialog that Skip opened on the camera screen.
        return press(camera, R.id.dialog_button_positive);
    }

    /** Shutter, then Next on the picture (the camera stand-in's shadows): the bill, or the picture screen with a dialog. */
    protected Activity photo(Activity camera) {
        // The shutter tap returns the picture screen, which next then advances.
        return next(tap(camera, R.id.shutter_button));
    }

    protected Activity next(Activity picture) {
        picture.findViewById(R.id.action_button_next).performClick();
        // Waits up to 10 s until the picture screen is no longer on top, or it shows a dialog
        // other than the upload one; && binds tighter than ||, so the title is read only when a
        // dialog exists.
        phone.waitUntil(() -> phone.top() != picture || dialog(picture) != null && !title(picture).equals("dialog_upload_image"), 10000);
        return phone.top();
    }

    /** Taps the "+ Add item" row below the bill's items and saves this item. */
    protected void addItem(Activity bill, String name, String price) {
        ListView list = bill.findViewById(R.id.itemslist);
        // The last child is the add row, which is only true while every row of the list is laid
        // out as a child.
        list.getChildAt(list.getChildCount() - 1).performClick();
        phone.settle();
        enter(bill, name, price);
    }

    protected void tapRow(Activity bill, int index) {
        ListView list = bill.findViewById(R.id.itemslist);
        // Passes the row's view, with both the position and the id set to the index.
        list.performItemClick(row(bill, index), index, index);
        phone.settle();
    }

    /** Taps a name in the people pager at the foot of the screen, and lets the pager scroll. */
    protected void tapPerson(Activity activity, int page) {
        // Each pager page is tagged "personView" plus its index, and the name view inside it takes
        // the touch.
        View name = activity.findViewById(R.id.peoplelist).findViewWithTag("personView" + page).findViewById(R.id.person_name);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then an up at (5, 5) inside the name make a tap through touch handling
            // instead of performClick.
            name.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        // One second of the phone's time lets the pager finish its scroll.
        phone.waitFor(Duration.ofSeconds(1));
    }

    // ---- what the screen shows

    /** The app's dialog on the screen, if any. */
    protected static BaseDialogFragment dialog(Activity activity) {
        BaseDialogFragment shown = null;
        // Keeps the last resumed BaseDialogFragment in the manager's list and returns null when
        // there is none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment && fragment.isResumed()) shown = (BaseDialogFragment) fragment;
        }
        return shown;
    }

    /** The name of the dialog's title string. */
    protected static String title(Activity activity) {
        // The dialog keeps its title as a string resource id under "dialog_title"; this turns it
        // into a resource name such as "dialog_upload_image", which next compares against.
        return activity.getResources().getResourceEntryName(dialog(activity).getArguments().getInt("dialog_title"));
    }

    /** The text of a view of the dialog on the screen, or null when no dialog shows. */
    protected static String dialogText(Activity activity, int id) {
        // The null check comes first, so a screen without a dialog gives null instead of throwing.
        return dialog(activity) == null ? null : ((TextView) dialog(activity).getDialog().findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The amount of a row: its second child. */
    protected static String amount(Activity activity, int row) {
        // row is the id of a RelativeLayout, and its child at index 1 holds the amount text.
        return ((TextView) ((RelativeLayout) activity.findViewById(row)).getChildAt(1)).getText().toString();
    }

    protected static View row(Activity bill, int index) {
        ListView list = bill.findViewById(R.id.itemslist);
        // getChildAt counts only the rows laid out, so the first visible position is subtracted:
        // index 5 with row 2 first visible gives child 3.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    // ---- another phone

    /** Another phone's request to the server, sent as the app sends it (user 0: none yet); the answer. */
    protected static JSONObject request(BillServer server, String method, String path, int user, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        // A phone with no user yet sends "0".
        c.setRequestProperty("X-USER-ID", String.valueOf(user));
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (body != null) {
            // setDoOutput must come before getOutputStream; GET calls pass a null body and send
            // none.
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream completes the request, and HttpURLConnection throws an
        // IOException here when the status is an error; the body is parsed as a JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another phone, played with the requests that the app sends (AnalyticsBuilder's JSON). */
    public static class OtherPhone {
        final BillServer server;
        final int userId;
        /**
         * The share code of the last bill created by this phone, set in createBill.
         */
        String code;
        /**
         * Items build up across createBill calls and are sent whole by every push.
         */
        final JSONArray items = new JSONArray();
        /** The owner's temporary people, pushed after its own person. */
        final JSONArray others = new JSONArray();

        /** Registers with the server under this device id. */
        public OtherPhone(BillServer server, String uuid) throws Exception {
            this.server = server;
            // userId is still 0 while this call is made, so the preflight goes out as a phone with
            // no user, and the id it answers becomes this phone's user.
            userId = call("POST", "/preflight", new JSONObject().put("user_data", new JSONObject().put("uuid", uuid))).getInt("user_id");
        }

        /** Creates a bill with these items, as the owner's phone does (create, then push). */
        String createBill(JSONObject... lines) throws Exception {
            JSONObject bill = call("POST", "/billsplit", new JSONObject().put("internal", false));
            code = bill.getString("share_id");
            for (JSONObject line : lines) items.put(line);
            // The first push carries the items with an empty birthday list.
            push(bill.getString("billsplit_id"), new JSONArray());
            return bill.getString("billsplit_id");
        }

        /** The owner's push: its person, the items, the amounts and the birthday people. */
        void push(String id, JSONArray birthdays) throws Exception {
            double subtotal = 0;
            // Sums the amount of every item: 4.5 and 20 give "24.50", and Locale.ROOT always
            // writes a dot as the decimal sign.
            for (int i = 0; i < items.length(); i++) subtotal += items.getJSONObject(i).getDouble("amount");
            // The owner's own person, "Ann", comes first, followed by any temporary people.
            JSONArray people = new JSONArray().put(person("Ann"));
            for (int i = 0; i < others.length(); i++) people.put(others.get(i));
            // Tip, discounts and tax are always sent as "0.00".
            call("PUT", "/billsplit/" + id + "/items", new JSONObject().put("active", true).put("people", people)
                    .put("items", items).put("other_amounts", new JSONObject().put("subtotal", String.format(Locale.ROOT, "%.2f", subtotal))
                            .put("included_tip", "0.00").put("user_tip", "0.00").put("discounts", "0.00").put("tax", "0.00"))
                    .put("birthday_people", birthdays).put("battery_delta", 0).put("polling_duration", 0));
        }

        /** Joins the bill of this phone's session with its share code and adds that person, as a joiner's phone does. */
        void join(Person person) throws Exception {
            BillSplitSession session = BillSplitSession.INSTANCE;
            // Joins the bill held by the app's session, then pushes only the new person, as in
            // this phone's join.
            call("PUT", "/billsplit", new JSONObject().put("share_id", session.shareId));
            call("PUT", "/billsplit/" + session.billSplitId + "/items", new JSONObject().put("people", new JSONArray().put(person.toJson(true))));
        }

        JSONObject pull(String id) throws Exception {
            return call("GET", "/billsplit/" + id + "/items", null);
        }

        JSONObject person(String name, int... claimed) throws Exception {
            JSONArray ids = new JSONArray();
            for (int c : claimed) ids.put(c);
            // Every field is fixed except the user, the name and the claimed item ids.
            return new JSONObject().put("user_id", userId).put("name", name).put("state", 1).put("cc", "")
                    .put("is_birthday", false).put("venmo_data", new JSONObject()).put("payments_sent", new JSONArray())
                    .put("payments_received", new JSONArray()).put("items", ids);
        }

        public JSONObject call(String method, String path, JSONObject body) throws Exception {
            return request(server, method, path, userId, body);
        }
    }
}
