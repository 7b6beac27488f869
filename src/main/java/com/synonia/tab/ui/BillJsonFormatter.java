/*
 * Turns a server bill JSON into "label: amount" lines in three blocks (items, amounts with a
 * computed total, and what each person owes), separated by blank lines. Missing sections are
 * skipped, and every amount passes through CurrencyFormatter.
 */
package com.synonia.tab.ui;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain text summary of a bill as the server answers it: its items, the amounts with their
 * total, and what each person owes. Used for the saved-bill summary and its email.
 */
public class BillJsonFormatter {

    public static String format(JSONObject bill) {
        StringBuilder text = new StringBuilder();

        JSONArray items = bill.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Deleted items are left out.
                if (item == null || item.optBoolean("is_deleted")) {
                    continue;
                }
                appendLine(text, item.optString("description"), item.optString("amount"));
            }
        }

        JSONObject amounts = bill.optJSONObject("other_amounts");
        // The amounts block and its total appear only when "other_amounts" is present.
        if (amounts != null) {
            text.append("\n");
            appendLine(text, "Subtotal", amounts.optString("subtotal"));
            appendLine(text, "Tax", amounts.optString("tax"));
            appendLine(text, "Included tip", amounts.optString("included_tip"));
            appendLine(text, "Tip", amounts.optString("user_tip"));
            appendLine(text, "Discounts", amounts.optString("discounts"));

            // Grand total: subtotal, tax and both tips, less the discounts.
            BigDecimal total = toDecimal(amounts.optString("subtotal"))
                    .add(toDecimal(amounts.optString("tax")))
                    .add(toDecimal(amounts.optString("included_tip")))
                    .add(toDecimal(amounts.optString("user_tip")))
                    .subtract(toDecimal(amounts.optString("discounts")));
            appendLine(text, "Total", total.toPlainString());
        }

        JSONArray people = bill.optJSONArray("people");
        // An empty people array adds neither the blank line nor any names.
        if (people != null && people.length() > 0) {
            text.append("\n");
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.optJSONObject(i);
                if (person != null) {
                    appendLine(text, person.optString("name"), person.optString("grand_total_owing"));
                }
            }
        }

        // trim removes the final newline, and the leading blank line when there are no items.
        return text.toString().trim();
    }

    private static void appendLine(StringBuilder text, String label, String amount) {
        text.append(label).append(": ").append(CurrencyFormatter.formatCurrency(amount)).append("\n");
    }

    /**
     * Empty or non-numeric text counts as zero.
     */
    private static BigDecimal toDecimal(String amount) {
        try {
            // optString gives "" for a missing key, which BigDecimal rejects, so missing amounts
            // also count as zero.
            return new BigDecimal(amount.replace("$", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
