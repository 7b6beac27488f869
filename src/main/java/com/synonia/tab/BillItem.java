/*
 * Models one line of a bill: its description, its amount as text, the people who claimed it and a
 * readable summary of them. New items take ids from a static counter shared by every instance, and
 * the JSON constructor raises that counter so loaded and newly created ids do not collide. toJson
 * and the JSON constructor map the same keys, except that owners are written only outside display
 * mode. The settled flag is never stored, so it comes back false after a round trip.
 */
package com.synonia.tab;

import org.json.JSONException;
import org.json.JSONObject;

import com.synonia.tab.ui.CurrencyFormatter;

public class BillItem {

    // Last assigned item id
    private static int idCounter = -1;
    private int itemId;

    private String description;
    private String amount;
    private String summary;

    // Owner list for this item.
    private PersonList owners;
    private boolean settled;

    private boolean deleted;

    private int numUpdates;

    private boolean original;

    public BillItem(String description, String amount) {
        // Pre-increments the shared counter, so the first item created gets id 0 and each later
        // one the next integer.
        this.itemId = ++idCounter;
        this.description = description;
        this.amount = amount;
        this.owners = new PersonList();
        this.summary = "";
        this.settled = false;
        this.numUpdates = 0;
        this.original = false;
        this.deleted = false;
    }

    public void addOwner(Person p) {
        owners.add(p);
    }

    // Keeps only the given person and, unless ignoreUnjoined is set, temporary persons.
    public void filterOwners(int myPersonId, boolean ignoreUnjoined) {
        // Builds a new list instead of removing in place, so the loop's indices stay valid; if no
        // owner passes either test, the item ends up with no owners.
        PersonList newOwners = new PersonList();

        for (int i = 0; i < owners.size(); i++) {
            if (owners.get(i).getUserId() == myPersonId || (!ignoreUnjoined && owners.get(i).isTemporary()))
                newOwners.add(owners.get(i));
        }

        this.owners = newOwners;
    }

    public int getItemId() {
        return itemId;
    }

    public String getDescription() {
        return description;
    }

    public PersonList getOwners() {
        return owners;
    }

    public String getSummary() {
        return summary;
    }

    public String getAmount() {
        return amount;
    }

    public boolean hasOwner(int userId) {
        return owners.hasPersonId(userId);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSettled() {
        return settled;
    }

    public void incrementUpdates() {
        ++numUpdates;
    }

    public int getOwnerCount() {
        return owners.size();
    }

    public void removeOwner(Person p) {
        owners.remove(p);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public JSONObject toJson(boolean displayOnly) {
        JSONObject o = new JSONObject();

        try {
            o.put("item_id", itemId);
            o.put("description", description);
            // amount must be plain numeric text such as "12.50" here; otherwise Float.parseFloat
            // throws NumberFormatException.
            o.put("amount", Float.parseFloat(amount));
            // Owners are only included when 'displayOnly' is false.
            if (!displayOnly)
                o.put("owners", owners.toJsonArray(false));

            o.put("num_updates", numUpdates);
            o.put("is_original", original);
            o.put("is_deleted", deleted);
        } catch (JSONException ex) {
        }

        return o;
    }

    // TODO: Cleanup this. Do not use hard-coded formats.

    public void updateSummary() {
        // Builds the text from the current owners: Ann, Bo and Cy give "Ann, Bo & Cy shared this",
        // one owner gives "Ann got this", five owners give "5 people shared this", and no owners
        // give an empty string. The owner setters do not refresh summary, so call this after
        // changing owners.
        String names = "";
        final String NAMES_SEP_LAST = " & ";
        final String NAMES_SEP = ", ";

        // Names are listed only when there are fewer than 5 owners.
        if (owners.size() < 5) {
            for (int i = 0; i < owners.size(); i++) {
                String name = owners.get(i).getName();

                if (i == 0) {
                    names = name;
                }
                else if (i == owners.size() - 1) {
                    // Last item is separated with '&'
                    names += NAMES_SEP_LAST + name;
                }
                else {
                    names += NAMES_SEP + name;
                }
            }
        }
        else {
            names = String.valueOf(owners.size()) + " people";
        }

        String suffix = "";

        if (owners.size() == 1) {
            suffix = " got this";  // Exactly one person claimed this bill item
        }
        else if (owners.size() > 1) {
            suffix = " shared this";
        }

        summary = names + suffix;
    }

    public BillItem(JSONObject obj) {
        try {
            // A missing or mistyped key throws and skips every later assignment, leaving those
            // fields at Java defaults; if item_id itself is missing, owners stays null and the
            // counter is untouched.
            itemId = obj.getInt("item_id");
            // Raises the shared counter to at least this id, so after loading items 3 and 7 the
            // next new BillItem gets id 8.
            idCounter = Math.max(itemId, BillItem.idCounter);
            description = obj.getString("description");
            amount = CurrencyFormatter.formatPlain(obj.getString("amount"));
            // Owners are optional because display-only JSON omits them; a missing key gives an
            // empty list.
            owners = obj.has("owners") ? new PersonList(obj.getJSONArray("owners"), true) : new PersonList();
            summary = "";
            settled = false;
            numUpdates = obj.getInt("num_updates");
            original = obj.getBoolean("is_original");
            deleted = obj.getBoolean("is_deleted");
        }
        catch (JSONException ex) {
        }
    }
}
