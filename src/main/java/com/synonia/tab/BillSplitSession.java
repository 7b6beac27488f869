/*
 * Holds the one bill in progress (people, items, totals and server sync state) as an enum
 * singleton whose public fields the screens and network code read and change directly. load and
 * save move it through a JSON string in the "TabPrefs" preferences, and save also updates the
 * bill's saved-bills record through updateSavedBill. mergeRemoteUpdate, addItems,
 * assignItemsToPeople and applyBirthdayPeople fold server JSON into it. Throughout, isOwner and
 * isLocalPerson decide whether the device or the server wins for each person and item. Lists are
 * changed in place wherever screens hold references to them.
 */
package com.synonia.tab;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.ui.CurrencyFormatter;
import com.synonia.tab.venmo.VenmoPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bill being split on this device, shared by every screen. It is saved as JSON in the
 * "TabPrefs" shared preferences and loaded again by each bill screen.
 *
 * The owner is the device that created the bill: it has a share id, or no bill yet. A joiner
 * gets the bill's id but never its share id.
 */
public enum BillSplitSession {

    /**
     * The only instance; its constructor runs reset, so every list is non-null before the first
     * load.
     */
    INSTANCE;

    /**
     * Key of the JSON string inside "TabPrefs"; load and save must use the same one.
     */
    private static final String PREF_SESSION = "billSplitSession";

    public PersonList people;
    public BillList items;
    public BillList deletedItems;
    public BillAmounts totals;

    // 0 until the server registers the device. reset keeps it.
    public int userId = 0;
    public String billSplitId;
    public String shareId;
    // Sent as X-LAST-UPDATED; empty before the first pull.
    public String lastPullUpdate;
    /**
     * reset sets it to true; BaseBillActivity polls only while it is true and pushes on pause only
     * while it is false.
     */
    public boolean syncPending;
    /**
     * Neither saved nor loaded, and reset leaves it, so it holds only for the life of the process.
     */
    public boolean sharingEnabled = true;
    public boolean skippedPhoto;
    public byte[] cachedBlob;

    // Last id given to a temporary person; they count down from -1.
    public int adHocCounter;
    // Next payment id.
    public int paymentCounter;
    /**
     * Kept as text; reset sets "0", and save and load carry it unchanged.
     */
    public String runningBatteryDelta;
    public int runningPollingDuration;

    // Bill screen in front: 0 none, 1 items, 2 tax and tip, 3 totals.
    private int currentScreen;

    BillSplitSession() {
        reset();
    }

    /**
     * Starts a new, empty bill. The user id and the server's sharing setting stay.
     */
    public void reset() {
        people = new PersonList();
        items = new BillList();
        deletedItems = new BillList();
        totals = new BillAmounts();
        billSplitId = "";
        shareId = "";
        lastPullUpdate = "";
        // A new bill starts pending.
        syncPending = true;
        skippedPhoto = false;
        cachedBlob = null;
        adHocCounter = 0;
        paymentCounter = 0;
        runningBatteryDelta = "0";
        runningPollingDuration = 0;
        currentScreen = 0;
    }

    public boolean isOwner() {
        // No id yet counts as the owner (the creator before the server answers); an id without a
        // share id is a joiner; an id with a share id is the owner.
        return !hasBillSplitId() || !TextUtils.isEmpty(shareId);
    }

    public boolean hasUserId() {
        // Zero means the server has not registered the device; negative ids belong to temporary
        // people.
        return userId > 0;
    }

    public boolean hasBillSplitId() {
        return !TextUtils.isEmpty(billSplitId);
    }

    public boolean hasPollingDuration() {
        return runningPollingDuration > 0;
    }

    /**
     * The person of this device's user, or null before the user has added themselves.
     */
    public Person getCurrentPerson() {
        return people.findById(userId);
    }

    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    /**
     * Sets the subtotal to the sum of the items, which also moves the user tip with it.
     */
    public void recomputeTotals() {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (BillItem item : items) {
            // A "$" is stripped, so "$12.50" and "3" sum to 15.50; an amount that is still not a
            // number throws NumberFormatException out of this method.
            subtotal = subtotal.add(new BigDecimal(item.getAmount().replace("$", "")));
        }
        totals.setSubtotal(CurrencyFormatter.formatPlain(subtotal.toPlainString()));
    }

    /**
     * Merges a bill from the server (people with the ids of the items they claimed, and items).
     * This device's own people (the user, and the owner's temporary people) and their claims are
     * kept, taking only payments they lack; everyone else is updated from the server (names do
     * not change), keeping the owner's birthday marks on the owner's device. A joiner's items are
     * replaced by the server's, leaving out deleted ones; the owner keeps its own.
     *
     * people, each person and items are changed in place, as the screens (their pagers, item
     * adapters and selected person) hold them.
     */
    public void mergeRemoteUpdate(JSONArray peopleJson, JSONArray itemsJson) {
        PersonList remotePeople = new PersonList();
        // Claims are indexed by user id; if the server sends the same id twice, the later array
        // replaces the earlier one.
        Map<Integer, JSONArray> remoteClaims = new HashMap<Integer, JSONArray>();
        for (int i = 0; i < peopleJson.length(); i++) {
            JSONObject json = peopleJson.optJSONObject(i);
            if (json != null) {
                Person person = new Person(json);
                remotePeople.add(person);
                remoteClaims.put(person.getUserId(), json.optJSONArray("items"));
            }
        }

        PersonList merged = new PersonList();
        // Local order is kept: people this device pushes stay even if the server lacks them, and
        // anyone else the server no longer lists is dropped.
        for (Person local : people) {
            Person remote = remotePeople.findById(local.getUserId());
            if (isLocalPerson(local)) {
                if (remote != null) {
                    mergePayments(local, remote);
                }
                merged.add(local);
            } else if (remote != null) {
                // What the server says of this person goes into the person the screens hold. The
                // owner marks who has a birthday (it pushes them as birthday_people), so on the
                // owner's device the person keeps the owner's mark.
                local.setState(remote.getState());
                local.setCc(remote.getCc());
                local.setVenmoData(remote.getVenmoData());
                local.setPaymentsSent(remote.getPaymentsSent());
                local.setPaymentsReceived(remote.getPaymentsReceived());
                if (!isOwner()) {
                    local.setBirthday(remote.isBirthday());
                }
                merged.add(local);
            }
        }
        // People known only to the server are added after the local ones, as the objects built
        // from its JSON.
        for (Person remote : remotePeople) {
            if (!merged.hasPersonId(remote.getUserId())) {
                merged.add(remote);
            }
        }
        BillList localItems = new BillList();
        // A copy of the old items is taken before anything is replaced, so that settled flags and
        // local claims can still be read afterwards.
        localItems.addAll(items);
        // people is refilled rather than replaced, keeping the object the screens hold.
        people.clear();
        people.addAll(merged.moveOthersLast());

        if (!isOwner()) {
            items.clear();
            // A joiner rebuilds its items from the server JSON, in the server's order.
            for (BillItem item : new BillList(itemsJson)) {
                if (!item.isDeleted()) {
                    BillItem local = localItems.getBill(item.getItemId());
                    // The settled flag comes only from the local copy, so an item the device has
                    // never seen starts unsettled.
                    item.setSettled(local != null && local.isSettled());
                    items.add(item);
                }
            }
        }

        for (BillItem item : items) {
            // The owner's items are the local ones, so their claims are copied before clearing.
            BillItem local = localItems.getBill(item.getItemId());
            // An item with no local copy starts with no local claims.
            PersonList localOwners = (local != null) ? new PersonList(local.getOwners()) : new PersonList();
            PersonList owners = item.getOwners();
            owners.clear();
            // Owners are rebuilt in the order of people; each claim comes from the device for the
            // people it pushes, and from the server for everyone else.
            for (Person person : people) {
                boolean claimed = isLocalPerson(person)
                        ? localOwners.hasPersonId(person.getUserId())
                        : containsId(remoteClaims.get(person.getUserId()), item.getItemId());
                if (claimed) {
                    owners.add(person);
                }
            }
            // Refreshes the item's summary from its rebuilt owners.
            item.updateSummary();
        }
    }

    /**
     * Adds the items of a bill from the server, deleted ones to deletedItems, skipping ids the
     * session already has.
     */
    public void addItems(JSONArray itemsJson) {
        for (BillItem item : new BillList(itemsJson)) {
            BillList list = item.isDeleted() ? deletedItems : items;
            // Duplicates are checked only against the list the item goes into.
            if (!list.hasBill(item.getItemId())) {
                list.add(item);
            }
        }
    }

    /**
     * Makes each person of a bill from the server an owner of the items that their "items" ids
     * name.
     */
    public void assignItemsToPeople(JSONArray peopleJson) {
        for (int i = 0; i < peopleJson.length(); i++) {
            JSONObject json = peopleJson.optJSONObject(i);
            if (json == null) {
                continue;
            }
            // A missing "user_id" reads as 0.
            Person person = people.findById(json.optInt("user_id"));
            JSONArray claimed = json.optJSONArray("items");
            if (person == null || claimed == null) {
                continue;
            }
            for (int j = 0; j < claimed.length(); j++) {
                // Entries that are not numbers become -1 for the lookup.
                BillItem item = items.getBill(claimed.optInt(j, -1));
                // Adds only; claims the session already has are never removed here, unlike in
                // mergeRemoteUpdate.
                if (item != null && !item.hasOwner(person.getUserId())) {
                    item.addOwner(person);
                }
            }
        }
        for (BillItem item : items) {
            item.updateSummary();
        }
    }

    /**
     * Marks exactly the people whose ids are listed as birthday people.
     */
    public void applyBirthdayPeople(JSONArray birthdayIds) {
        for (Person person : people) {
            // A null array clears every mark.
            person.setBirthday(containsId(birthdayIds, person.getUserId()));
        }
    }

    /**
     * Items the user has claimed.
     */
    public int countSelectedItems() {
        int count = 0;
        for (BillItem item : items) {
            // Counts the items that list the device's user id among their owners.
            if (item.hasOwner(userId)) count++;
        }
        return count;
    }

    /**
     * Items nobody has claimed.
     */
    public int countUnassignedItems() {
        int count = 0;
        for (BillItem item : items) {
            if (item.getOwnerCount() == 0) count++;
        }
        return count;
    }

    /**
     * People who have sent a payment.
     */
    public int countPaidPeople() {
        int count = 0;
        for (Person person : people) {
            if (person.hasPaymentsSent()) count++;
        }
        return count;
    }

    /**
     * Gives the user's person the linked Venmo account, if there is one.
     */
    public void attachVenmoAccount(Context context) {
        Person person = getCurrentPerson();
        if (person != null && VenmoPrefs.isLoggedIn(context)) {
            person.setVenmoData(VenmoPrefs.getUser(context));
        }
    }

    /**
     * The session's state in one line, for crash reports.
     */
    public String describe() {
        return "userId=" + userId
                + " billSplitId=" + billSplitId
                + " shareId=" + shareId
                + " owner=" + isOwner()
                + " screen=" + currentScreen
                + " syncPending=" + syncPending
                + " skippedPhoto=" + skippedPhoto
                + " lastPullUpdate=" + lastPullUpdate
                + " items=" + items.size()
                + " deletedItems=" + deletedItems.size()
                + " " + people;
    }

    public void save(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("people", people.toJsonArray(false));
            json.put("items", items.toJson(false));
            json.put("deleted_items", deletedItems.toJson(false));
            json.put("totals", totals.toJson(false));
            json.put("billsplit_id", billSplitId);
            json.put("share_id", shareId);
            json.put("last_pull_update", lastPullUpdate);
            json.put("sync_pending", syncPending);
            json.put("skipped_photo", skippedPhoto);
            json.put("ad_hoc_counter", adHocCounter);
            json.put("payment_counter", paymentCounter);
            json.put("running_battery_delta", runningBatteryDelta);
            json.put("running_polling_duration", runningPollingDuration);
            // currentScreen is stored under the key "owner_counter", which load reads back; the
            // two must stay in step.
            json.put("owner_counter", currentScreen);
        } catch (JSONException e) {
        }
        SharedPreferences.Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_SESSION, json.toString());
        // commit writes synchronously before save goes on to update the saved bill.
        prefs.commit();

        // Keeps the amount owing of the bill's saved-bills record current.
        updateSavedBill(context, false);
    }

    /**
     * Restores the saved session, if any, and the user id that PrefsStore.saveUser stored. The
     * image in cachedBlob is not saved and stays as it is.
     */
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
        // The user id is stored under its own key; without one, the current value stays.
        userId = prefs.getInt("user_id", userId);
        String saved = prefs.getString(PREF_SESSION, null);
        if (saved == null) {
            return;
        }
        // Fields are read in order, so a missing key such as "skipped_photo" leaves the fields
        // before it loaded and those after it (counters, battery delta, polling duration, screen)
        // as they were.
        try {
            JSONObject json = new JSONObject(saved);
            // People come first: the items find their owners among them.
            people = new PersonList(json.getJSONArray("people"), false);
            items = new BillList(json.getJSONArray("items"));
            deletedItems = new BillList(json.getJSONArray("deleted_items"));
            totals = new BillAmounts(json.getJSONObject("totals"));
            billSplitId = json.getString("billsplit_id");
            shareId = json.getString("share_id");
            lastPullUpdate = json.getString("last_pull_update");
            syncPending = json.getBoolean("sync_pending");
            skippedPhoto = json.getBoolean("skipped_photo");
            adHocCounter = json.getInt("ad_hoc_counter");
            paymentCounter = json.getInt("payment_counter");
            runningBatteryDelta = json.getString("running_battery_delta");
            runningPollingDuration = json.getInt("running_polling_duration");
            currentScreen = json.getInt("owner_counter");
        } catch (JSONException e) {
        }
    }

    /**
     * Records the bill in the saved-bills list, newest first, or updates the amount owing of its
     * record.
     */
    public void saveToCache(Context context) {
        updateSavedBill(context, true);
    }

    /**
     * Without a bill id there is nothing to record; save passes false and only updates an existing
     * record, while saveToCache passes true and may add one.
     */
    private void updateSavedBill(Context context, boolean addIfMissing) {
        if (!hasBillSplitId()) {
            return;
        }
        RecentShareList savedBills = PrefsStore.INSTANCE.getSavedBills(context);
        ShareRecord record = savedBills.findByBillsplitId(billSplitId);
        Person person = getCurrentPerson();
        // "0.00" is recorded when the user has not yet added themselves to the bill.
        String amountOwing = (person != null)
                ? CurrencyFormatter.formatFloatPlain(PayoutCalculator.getGrandTotalOwing(person))
                : "0.00";
        if (record != null) {
            record.setAmountOwing(amountOwing);
        } else if (addIfMissing) {
            savedBills.addRecent(new ShareRecord(billSplitId, shareId, isOwner(), amountOwing));
        } else {
            // With no record to update and none to add, the list is left unwritten.
            return;
        }
        PrefsStore.INSTANCE.setSavedBills(context, savedBills);
    }

    /**
     * The user, and for the owner the temporary people too: the people this device pushes.
     */
    private boolean isLocalPerson(Person person) {
        // Uses the current isOwner, so the same temporary person counts as local on the owner's
        // device but not on a joiner's.
        return person.isCurrentUser() || (isOwner() && person.isTemporary());
    }

    /**
     * Adds the server payments the local person lacks and never removes any, so payments made on
     * this device survive a merge.
     */
    private static void mergePayments(Person local, Person remote) {
        if (remote.getPaymentsSent() != null) {
            for (Payment payment : remote.getPaymentsSent()) {
                if (!local.getPaymentsSent().containsPayment(payment)) local.addPaymentSent(payment);
            }
        }
        if (remote.getPaymentsReceived() != null) {
            for (Payment payment : remote.getPaymentsReceived()) {
                if (!local.getPaymentsReceived().containsPayment(payment)) local.addPaymentReceived(payment);
            }
        }
    }

    private static boolean containsId(JSONArray ids, int id) {
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.length(); i++) {
            // Entries that are not numbers read as Integer.MIN_VALUE, so they match only that id.
            if (ids.optInt(i, Integer.MIN_VALUE) == id) {
                return true;
            }
        }
        return false;
    }
}
