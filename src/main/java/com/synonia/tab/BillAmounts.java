/*
 * Holds a bill's money amounts as decimal strings, along with a tip percent, and converts them to
 * and from JSON. The user tip amount and the tip percent are kept in step: setting the subtotal or
 * the percent recomputes the tip as subtotal times percent. Parsing JSON that has no percent
 * derives the percent from the tip and subtotal instead. previousTipPercent holds the last percent
 * chosen while no included tip exists, so setIncludedTip can restore it when the included tip goes
 * back to zero.
 */
package com.synonia.tab;

import org.json.JSONException;
import org.json.JSONObject;

import com.synonia.tab.ui.CurrencyFormatter;

public class BillAmounts {

    private String subtotal;
    private String includedTip;
    private String userTip;

    private String discounts;
    private String tax;

    private int userTipPercent;
    private int previousTipPercent;

    public BillAmounts() {
        subtotal = "0.00";

        includedTip = "0.00";
        userTip = "0.00";

        discounts = "0.00";
        tax = "0.00";

        userTipPercent = 18;
        previousTipPercent = 18;
    }

    /**
     * A missing required key throws JSONException, which is swallowed here. Every field assigned
     * after the failing key keeps its Java default: null for the strings and 0 for the ints.
     */
    public BillAmounts(JSONObject json) {
        try {
            subtotal = json.getString("subtotal");
            includedTip = json.getString("included_tip");

            userTip = json.optString("user_tip", "0.00");

            // With an included tip, "additional_tip" takes precedence over "user_tip"
            if (hasIncludedTip() && json.has("additional_tip"))
                userTip = json.getString("additional_tip");

            discounts = json.getString("discounts");
            tax = json.getString("tax");

            userTipPercent = json.optInt("user_tip_percent", 18);
            previousTipPercent = json.optInt("previous_user_tip_percent", 18);

            // Derive the tip percent from the amounts when it was not sent
            if (!json.has("user_tip_percent"))
                updateTipPercent();

        } catch (JSONException ex) {
        }
    }

    private void updateUserTip() {
        // The result is in Float.toString form, not rounded to two decimals: a subtotal of "50.00"
        // at 20 percent gives "10.0".
        userTip = Float.toString(Float.parseFloat(subtotal) * (userTipPercent / 100f));
    }

    private void updateTipPercent() {
        // Rounds to the nearest whole percent, so a tip of "9.00" on "50.00" gives 18. A zero
        // subtotal makes the float division Infinity or NaN, which Math.round turns into
        // Integer.MAX_VALUE or 0.
        userTipPercent = Math.round(Float.parseFloat(userTip) / Float.parseFloat(subtotal) * 100f);
    }

    public String getDiscounts() {
        return discounts;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public String getTax() {
        return tax;
    }

    public String getUserTip() {
        return userTip;
    }

    public String getUserTipFormatted() {
        return CurrencyFormatter.formatCurrency(userTip);
    }

    public int getUserTipPercent() {
        return userTipPercent;
    }

    /**
     * Recomputes the percent from the stored amounts rather than returning userTipPercent, so the
     * text follows the tip amount even when the tip came from JSON.
     */
    public String getUserTipPercentText() {
        return Math.round(Float.parseFloat(userTip) / Float.parseFloat(subtotal) * 100f) + "%";
    }

    public String getIncludedTip() {
        return includedTip;
    }

    public boolean hasDiscounts() {
        return !CurrencyFormatter.isZeroAmount(discounts);
    }

    public boolean hasIncludedTip() {
        return !CurrencyFormatter.isZeroAmount(includedTip);
    }

    /**
     * Discounts are left out of the sum. For example, subtotal 40, included tip 0, tip 8 and tax 4
     * give 52, so a planned amount of 50 is covered, and so is exactly 52.
     */
    public boolean isAmountCovered(String amount) {
        float planned = Float.parseFloat(CurrencyFormatter.formatPlain(amount));
        float total = Float.parseFloat(subtotal);
        float included = Float.parseFloat(includedTip);
        float tip = Float.parseFloat(userTip);
        float tx = Float.parseFloat(tax);
        return total + included + tip + tx - planned >= 0f;
    }

    public void setDiscounts(String discountAmount) {
        discounts = discountAmount;
    }

    public void setIncludedTip(String tipAmount) {

        // This must be read before includedTip is overwritten, because the two transitions below
        // compare the old state with the new one.
        boolean hadIncludedTip = !CurrencyFormatter.isZeroAmount(includedTip);

        includedTip = tipAmount;

        // --- Restore the previous user tip percent if included tip changes
        //     from some amount to zero
        if (hadIncludedTip && CurrencyFormatter.isZeroAmount(tipAmount))
            setUserTipPercent(previousTipPercent);

        // --- Clear the user tip percent if included tip changes
        //     from zero to some amount
        if (!hadIncludedTip && !CurrencyFormatter.isZeroAmount(includedTip)) {
            // includedTip is already non-zero at this point, so setUserTipPercent leaves
            // previousTipPercent alone and the remembered percent survives this reset to 0.
            setUserTipPercent(0);
        }
    }

    public void setSubtotal(String subtotalAmount) {
        subtotal = subtotalAmount;
        // The percent stays fixed and the amount follows the new subtotal.
        updateUserTip();
    }

    public void setTax(String taxAmount) {
        tax = taxAmount;
    }

    public void setUserTipPercent(int percent) {
        userTipPercent = percent;
        updateUserTip();

        // While an included tip exists, the percent is not remembered, so the forced 0 never
        // replaces the user's last real choice.
        if (!hasIncludedTip()) {
            previousTipPercent = userTipPercent;
        }
    }

    /**
     * With the legacy flag set, the tip is written under both keys and both percents are omitted.
     * A JSONException is swallowed, and the object is returned with whatever keys were already
     * put.
     */
    public JSONObject toJson(boolean sendLegacyAdditionalTip) {
        JSONObject json = new JSONObject();

        try {
            json.put("subtotal", subtotal);
            json.put("included_tip", includedTip);
            json.put("user_tip", userTip);

            // Also send the user tip as "additional_tip"
            if (sendLegacyAdditionalTip)
                json.put("additional_tip", userTip);

            json.put("discounts", discounts);
            json.put("tax", tax);

            // Tip percents are only sent without the legacy field
            if (!sendLegacyAdditionalTip)
                json.put("user_tip_percent", userTipPercent);

            if (!sendLegacyAdditionalTip)
                json.put("previous_user_tip_percent", previousTipPercent);

        } catch (JSONException ex) {

        }

        return json;
    }
}
