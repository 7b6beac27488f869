/*
 * Keeps recently used shares newest first, capped at ten, and converts them to and from the JSON
 * array used to persist them.
 */
package com.synonia.tab;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecentShareList extends ArrayList<ShareRecord> {

    /**
     * Array entries that are not JSON objects are skipped; objects missing keys are still added,
     * with whatever fields ShareRecord could not read left at defaults.
     */
    public RecentShareList(JSONArray arr) {
        super();
        for (int i = 0; i < arr.length(); i++) {
            try {
                this.add(new ShareRecord(arr.getJSONObject(i)));
            } catch (JSONException ex) {
            }
        }
    }

    public void addRecent(ShareRecord r) {
        // Keep at most 10 shares, dropping the oldest
        if (this.size() >= 10) {
            // A list of 12 drops 3 entries from the end, leaving 9, so the new record at index 0
            // brings it to 10.
            int oldCount = this.size() - 10 + 1;

            for (int i = 0; i < oldCount; i++) {
                remove(this.size() - 1);
            }
        }

        this.add(0, r);
    }

    /**
     * Returns the first match in newest-first order, or null when none matches.
     */
    public ShareRecord findByBillsplitId(String billsplitId) {
        for (ShareRecord r : this) {
            if (billsplitId.equals(r.getBillsplitId()))
                return r;
        }

        return null;
    }

    public JSONArray toJsonArray() {
        JSONArray arr = new JSONArray();

        for (ShareRecord r: this) {
            arr.put(r.toJson());
        }

        return arr;
    }
}
