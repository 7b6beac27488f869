/*
 * Tests the model rules directly, with no screens: RecentShareList's limit and order,
 * ShareRecord's recency and labels, BillSplitSession.mergeRemoteUpdate for a joiner and for an
 * owner, Person built from partial JSON, and how PollingManager changes mode on failures. session
 * resets the static BillSplitSession singleton before each use, so state from earlier tests does
 * not carry over. item and person build JSON in the server's shape, and describe flattens the
 * items into strings so a whole bill can be compared at once.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BillServer;

/** The rules that joining, sync and saved bills rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedBillRulesTest {

    /**
     * Cast to TabApplication where the polling test needs its request queue.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedBillsKeepTheTenNewest() throws Exception {
        JSONArray saved = new JSONArray();
        // Twelve saved records, b0 to b11, in that order.
        for (int i = 0; i < 12; i++) saved.put(record("b" + i, 0).toJson());
        RecentShareList list = new RecentShareList(saved);
        list.addRecent(new ShareRecord("new", "", false, "0.00"));
        assertEquals(10, list.size());
        assertEquals("new", list.get(0).getBillsplitId());
        // After the new record goes first, the list keeps new and b0 to b8, dropping b9 to b11
        // from the end.
        assertEquals("b8", list.get(9).getBillsplitId());
        assertEquals("b3", list.findByBillsplitId("b3").getBillsplitId());
    }

    @Test
    public void aSavedBillIsRecentUntilFiveSecondsBeforeTheJoinTimeLimit() throws Exception {
        // The limit "1" is treated here as one hour, 3600_000 ms.
        PrefsStore.INSTANCE.setJoinTimeLimit(app, "1");
        assertTrue(record("b", 0).isRecent(app));
        assertTrue(record("b", 3600_000 - 6_000).isRecent(app));
        // Recent until five seconds before the limit: an age of 3594 s passes and 3596 s does not.
        assertFalse(record("b", 3600_000 - 4_000).isRecent(app));

        assertEquals("59s", record("b", 59_000).getTimeAgo());
        // Ninety minutes shows as "1h", so the label rounds down to whole units.
        assertEquals("1h", record("b", 90 * 60_000).getTimeAgo());
        assertEquals("1d", record("b", 25 * 3600_000).getTimeAgo());
        // Under a year the label has no year; from 365 days on it adds a comma and a four-digit
        // year.
        assertTrue(record("b", 364L * 86400_000).getDateLabel().matches("\\w+\\. \\d+"));
        assertTrue(record("b", 365L * 86400_000).getDateLabel().matches("\\w+\\. \\d+, \\d{4}"));
    }

    @Test
    public void aJoinerTakesTheServersItemsAndKeepsItsOwnClaims() throws Exception {
        // The joining phone is user 7 with an empty share id.
        BillSplitSession s = session(7, "");
        Person me = new Person(7, "Bob");
        s.people.add(me);
        s.items.addAll(new BillList(new JSONArray().put(item(0, "Soup", 4.5, false)).put(item(1, "Steak", 20, false))
                .put(item(2, "Wine", 9, false))));
        // Bob's local claim of the steak.
        s.items.get(1).addOwner(me);

        // The pull was answered before the server had this phone's claim of the steak.
        s.mergeRemoteUpdate(new JSONArray().put(person(3, "Ann", 0)).put(person(7, "Bob")),
                new JSONArray().put(item(0, "Soup", 4.5, false)).put(item(1, "Steak", 22, false))
                        .put(item(2, "Wine", 9, true)).put(item(3, "Tea", 2, false)));
        // The server's amount for the steak and Ann's claim of the soup win, the deleted wine goes
        // and the tea arrives, while Bob keeps his steak claim though the server's Bob lists none.
        assertEquals(List.of("Soup 4.50 got Ann", "Steak 22.00 got Bob", "Tea 2.00"), describe(s.items));
        // The session keeps the same Person object for its own user instead of taking the server's
        // copy.
        assertSame(me, s.getCurrentPerson());
    }

    @Test
    public void aPersonStoredWithoutOneKeyKeepsTheRestUsable() throws Exception {
        JSONObject stored = person(3, "Ann");
        // Removing "is_birthday" checks that the constructor still reads every other key.
        stored.remove("is_birthday");
        Person ann = new Person(stored);
        assertFalse(ann.hasVenmoAccount());
        assertEquals("Ann", ann.toJson(true).getString("name"));
    }

    @Test
    public void theOwnerKeepsItsItemsAndBirthdayMarksAndTakesTheJoinersClaims() throws Exception {
        BillSplitSession s = session(3, "code");
        s.people.add(new Person(3, "Ann"));
        s.items.addAll(new BillList(new JSONArray().put(item(0, "Soup", 4.5, false)).put(item(1, "Steak", 20, false))));
        // From the server, Bob claims item 1, the steak.
        JSONArray people = new JSONArray().put(person(3, "Ann")).put(person(7, "Bob", 1));
        // The server's item list lacks the steak, which the owner keeps anyway.
        JSONArray items = new JSONArray().put(item(0, "Soup", 4.5, false));

        s.mergeRemoteUpdate(people, items);
        s.people.findById(7).setBirthday(true);
        // A birthday mark set locally between two merges must survive a second merge whose data
        // still has Bob without a birthday.
        s.mergeRemoteUpdate(people, items);
        assertEquals(List.of("Soup 4.50", "Steak 20.00 got Bob"), describe(s.items));
        assertTrue(s.people.findById(7).isBirthday());
    }

    @Test
    public void threeFailuresOfTheLastFiveMakeTheConnectionDodgy() throws Exception {
        BillServer server = Phone.startServer(new HashMap<>());
        try {
            Phone phone = new Phone();
            AtomicInteger answered = new AtomicInteger();
            ((TabApplication) app).getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.incrementAndGet();
            });
            // A real bill on the server gives polling a bill id to push to and pull from.
            session(1, "code").billSplitId = new Screens.OtherPhone(server, "owner-phone").createBill();
            // Short polling every four seconds; "50" and "60" take the timeout and push interval
            // places.
            PrefsStore.INSTANCE.setPollingSettings(app, "short", "4", "50", "60");
            List<Integer> modes = new ArrayList<>();
            PollingManager polling = new PollingManager((TabApplication) app, new PollingManager.PollingListener() {
                public void onModeChanged(int mode) {
                    modes.add(mode);
                }

                public void onDataUpdated() {
                }
            });
            server.set("service_down", "true");
            polling.startPolling(); // a push and a pull, then a pull every four seconds
            // The first push and pull both fail: two failures, with no mode change yet.
            assertTrue(phone.waitUntil(() -> answered.get() == 2, 5000));
            assertEquals(List.of(), modes);
            phone.waitFor(Duration.ofSeconds(4));
            assertTrue(phone.waitUntil(() -> answered.get() == 3, 5000));
            // The third failure makes three of the last five, and the mode changes to 1.
            assertEquals(List.of(1), modes);
            server.set("service_down", "false");
            phone.waitFor(Duration.ofSeconds(8));
            assertTrue(phone.waitUntil(() -> answered.get() == 5, 5000));
            // Two successes leave failure, failure, failure, success, success in the window.
            assertEquals(List.of(1), modes); // two answers: three of the last five still failed
            phone.waitFor(Duration.ofSeconds(4));
            assertTrue(phone.waitUntil(() -> answered.get() == 6, 5000));
            // A third success leaves two failures in the last five, and the mode returns to 0.
            assertEquals(List.of(1, 0), modes);
            polling.stopPolling();
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    private static BillSplitSession session(int userId, String shareId) {
        BillSplitSession s = BillSplitSession.INSTANCE;
        // Resets the shared singleton, then sets a fixed bill id "bill".
        s.reset();
        s.userId = userId;
        s.billSplitId = "bill";
        s.shareId = shareId;
        return s;
    }

    private static ShareRecord record(String billsplitId, long age) throws Exception {
        // time_created is now minus the age, so age 0 is a record made just now.
        return new ShareRecord(new JSONObject().put("billsplit_id", billsplitId).put("share_id", "").put("is_owner", false)
                .put("amount_owing", "0.00").put("time_created", System.currentTimeMillis() - age));
    }

    private static JSONObject item(int id, String name, double amount, boolean deleted) throws Exception {
        // Adds the is_deleted flag to the JSON that SharedBillTest.item builds.
        return SharedBillTest.item(id, name, String.valueOf(amount)).put("is_deleted", deleted);
    }

    private static JSONObject person(int id, String name, int... claimed) throws Exception {
        JSONArray items = new JSONArray();
        for (int c : claimed) items.put(c);
        // The items key is replaced with the ids this person claims.
        return new Person(id, name).toJson(false).put("items", items);
    }

    /** Each item: its name, amount and who got it. */
    private static List<String> describe(BillList items) {
        List<String> out = new ArrayList<>();
        for (BillItem item : items) {
            // The amount prints with two decimals, for example 4.5 as "4.50".
            String line = item.getDescription() + " " + item.getAmount();
            for (Person owner : item.getOwners()) line += " got " + owner.getName();
            out.add(line);
        }
        return out;
    }
}
