/*
 * A list of BillItem with lookup and removal by item id and conversion to and from a JSON array.
 * Each lookup is a linear scan that stops at the first item with a matching id.
 */
package com.synonia.tab;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillList extends ArrayList<BillItem> {

    public BillList() {
        super();
    }

    public boolean hasBill(int itemId) {
        return (getBill(itemId) != null);
    }

    public BillItem getBill(int itemId) {
        for (BillItem item : this) {
            if (itemId == item.getItemId())
                return item;
        }
        return null;
    }

    /**
     * Removes only the first match, by index, and returns it, or null when no item has the id.
     */
    public BillItem removeBill(int itemId) {
        for (int i = 0; i < size(); i++) {
            if (itemId == get(i).getItemId()) {
                BillItem removedBill = get(i);
                this.remove(i);
                return removedBill;
            }
        }
        return null;
    }

    public JSONArray toJson(boolean displayOnly) {

        JSONArray jsonArray = new JSONArray();

        Iterator<BillItem> it = iterator();

        while (it.hasNext()) {
            jsonArray.put(it.next().toJson(displayOnly));
        }

        return jsonArray;
    }
    
    /**
     * Any element that raises JSONException while being read or parsed is skipped, so the list can
     * be shorter than the array.
     */
    public BillList(JSONArray jsonArray) {

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                BillItem item = new BillItem(jsonItem);
                add(item);
            } catch (JSONException ex) {

            }
        }

    }
}
