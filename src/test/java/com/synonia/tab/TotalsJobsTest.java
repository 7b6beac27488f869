/*
 * These tests walk the owner's screens from the launcher on a fixed portrait screen size: tax and
 * tip, totals per person with birthdays, and payments. ownerBill builds the bill through the
 * dialogs. sumOfTotals pages through the people on Totals, checks that each page's lines add up,
 * and sums their grand totals so the result can be compared with the grand total on the tax-tip
 * screen. Some tests bring in a second phone through OtherPhone and wait on the session for the
 * app to pull its changes.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.Duration;

import com.synonia.tab.payments.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tax and tip, totals and payments, each run as the owner would from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class TotalsJobsTest extends Screens {

    /**
     * Pasta 12.00 and Wine 8.00 give 20.00; 18% of that is 3.60, so the total is 23.60; adding the
     * 2.00 tax gives 25.60.
     */
    @Test
    public void taxAndTipGiveTheGrandTotal() throws Exception {
        Activity bill = ownerBill(new String[] {"Ann", "Bob"}, "Pasta", "12.00", "Wine", "8.00");
        tap(bill, R.id.action_button_next);
        Activity taxTip = phone.top();
        assertEquals(TaxTipActivity.class, taxTip.getClass());
        assertEquals("$20.00", amount(taxTip, R.id.subtotal));
        assertEquals("18%", text(taxTip, R.id.tip_percent));
        assertEquals("$3.60", amount(taxTip, R.id.user_tip));
        assertEquals("$23.60", amount(taxTip, R.id.grand_total));

        tap(taxTip, R.id.tax);
        enter(taxTip, null, "2.00");
        assertEquals("$2.00", amount(taxTip, R.id.tax));
        assertEquals("$25.60", amount(taxTip, R.id.grand_total));

        // The tip buttons share the tip_percent view's parent; child 3 raises it to 19% (3.80 on
        // 20.00) and child 1 brings it back to 18%.
        ViewGroup tipButtons = (ViewGroup) taxTip.findViewById(R.id.tip_percent).getParent();
        tipButtons.getChildAt(3).performClick();
        phone.settle();
        assertEquals("19%", text(taxTip, R.id.tip_percent));
        assertEquals("$3.80", amount(taxTip, R.id.user_tip));
        tipButtons.getChildAt(1).performClick();
        phone.settle();
        assertEquals("18%", text(taxTip, R.id.tip_percent));

        // An included tip replaces the percent; clearing it brings the percent back.
        tap(taxTip, R.id.included_tip);
        enter(taxTip, null, "3.00");
        assertEquals("0%", text(taxTip, R.id.tip_percent));
        assertEquals("Additional tip", label(taxTip, R.id.user_tip));
        // 20.00 + 2.00 tax + 3.00 included tip with no percent gives 25.00.
        assertEquals("$25.00", amount(taxTip, R.id.grand_total));
        tap(taxTip, R.id.included_tip);
        enter(taxTip, null, "0");
        assertEquals("18%", text(taxTip, R.id.tip_percent));
        assertEquals("Tip", label(taxTip, R.id.user_tip));
        assertEquals("$25.60", amount(taxTip, R.id.grand_total));

        // A discount above the bill is refused; one equal to it leaves a total of zero.
        tap(taxTip, R.id.discounts);
        Dialog d = dialog(taxTip).getDialog();
        ((EditText) d.findViewById(R.id.dialog_edit_field_value)).setText("25.61");
        assertFalse(d.findViewById(R.id.dialog_button_positive).isEnabled());
        assertEquals("Discounts can't be more than the bill.", dialogText(taxTip, R.id.dialog_edit_error_message));
        ((EditText) d.findViewById(R.id.dialog_edit_field_value)).setText("25.60");
        d.findViewById(R.id.dialog_button_positive).performClick();
        phone.settle();
        assertEquals("-$25.60", amount(taxTip, R.id.discounts));
        assertEquals("$0.00", amount(taxTip, R.id.grand_total));
        // With a zero total, Next stays on this screen and shows the invalid-total dialog.
        tap(taxTip, R.id.action_button_next);
        assertEquals(taxTip, phone.top());
        assertEquals("Invalid total", dialogText(taxTip, R.id.dialog_confirm_title));
    }

    /**
     * The four items give a subtotal of 30.34; with the 2.00 tax and 18% tip (5.4612, shown as
     * 5.46) that is 37.80. Bread is left unassigned at first to show the warning. After that, one
     * birthday zeroes a page and three birthdays are refused.
     */
    @Test
    public void totalsPerPersonAddUpWithBirthdaysAndStartOver() throws Exception {
        // Bill pager order: Cy, Bob, Ann (each new person goes first).
        Activity bill = ownerBill(new String[] {"Ann", "Bob", "Cy"},
                "Pasta", "12.00", "Wine", "8.01", "Salad", "7.00", "Bread", "3.33");
        tapRow(bill, 2);
        tapPerson(bill, 1);
        tapRow(bill, 1);
        tapPerson(bill, 2);
        tapRow(bill, 0);
        tapRow(bill, 1);
        tap(bill, R.id.action_button_next);
        Activity taxTip = phone.top();
        tap(taxTip, R.id.tax);
        enter(taxTip, null, "2.00");
        String grandTotal = amount(taxTip, R.id.grand_total);
        assertEquals("$37.80", grandTotal);

        tap(taxTip, R.id.action_button_next);
        Activity totals = phone.top();
        assertEquals("Ann's total", text(totals, R.id.totals_title));
        assertEquals("1 item is not assigned to anyone yet.", text(totals, R.id.warning_message));
        // Two backs pass the tax-tip screen back to the bill, where Bread at row 3 gets assigned.
        phone.back();
        phone.back();
        assertEquals(bill, phone.top());
        tapRow(bill, 3);
        tap(bill, R.id.action_button_next);
        tap(phone.top(), R.id.action_button_next);
        totals = phone.top();
        assertEquals("", text(totals, R.id.warning_message));

        // Pages: Ann (the user), then the others in the bill's order: Cy, Bob.
        assertEquals(grandTotal, "$" + sumOfTotals(totals, "Ann", "Cy", "Bob"));

        tapPerson(totals, 1);
        tap(totals, R.id.action_bday);
        // Cy, on page 1, is marked, so the page shows the message and a zero total.
        assertTrue(totals.findViewById(R.id.bday_message).isShown());
        assertEquals("$0.00", amount(totals, R.id.grand_total));
        tapPerson(totals, 2);
        tap(totals, R.id.action_bday);
        tapPerson(totals, 0);
        tap(totals, R.id.action_bday);
        // Marking Ann as well would make every person a birthday, which is refused.
        assertEquals("Too many birthdays", dialogText(totals, R.id.dialog_confirm_title));
        press(totals, R.id.dialog_button_positive);
        assertFalse(totals.findViewById(R.id.bday_message).isShown());
        assertEquals(grandTotal, "$" + sumOfTotals(totals, "Ann", "Cy", "Bob"));
        tapPerson(totals, 0);
        // Cy and Bob both have birthdays, so Ann's page carries the whole 37.80.
        assertEquals(grandTotal, amount(totals, R.id.grand_total));

        // The confirmed Next starts over: home first, then a new bill with an empty session.
        tap(totals, R.id.action_button_next);
        press(totals, R.id.dialog_button_positive);
        // A new camera screen, which first shows the home screen as at the launch.
        assertEquals(HomeActivity.class, phone.top().getClass());
        tap(phone.top(), R.id.button_new_bill);
        assertEquals(CameraActivity.class, phone.top().getClass());
        assertTrue(BillSplitSession.INSTANCE.people.isEmpty());
        assertTrue(BillSplitSession.INSTANCE.items.isEmpty());
    }

    /**
     * Mara owns Soup, and Jules joins over requests and claims Steak. His birthday is marked,
     * pushed and pulled back, then undone. After that, the server must hold no birthday people,
     * and his page must show his full share again.
     */
    @Test
    public void birthdayMarkUndoneAfterAPullGivesTheJoinerHisFullShare() throws Exception {
        Activity bill = ownerBill(new String[] {"Mara"}, "Soup", "6.00", "Steak", "12.00");
        tapRow(bill, 0);
        // Jules joins from his phone and claims the steak.
        BillSplitSession session = BillSplitSession.INSTANCE;
        OtherPhone jules = new OtherPhone(server, "jules-phone");
        jules.call("PUT", "/billsplit", new JSONObject().put("share_id", session.shareId));
        jules.call("PUT", "/billsplit/" + session.billSplitId + "/items", new JSONObject()
                .put("people", new JSONArray().put(jules.person("Jules", session.items.get(1).getItemId()))));
        // Jules is added only when the app pulls his request, so this waits up to 10 s for two
        // people.
        assertTrue(phone.waitUntil(() -> session.people.size() == 2, 10000));
        tap(bill, R.id.action_button_next);
        String grandTotal = amount(phone.top(), R.id.grand_total);
        tap(phone.top(), R.id.action_button_next);
        Activity totals = phone.top();
        tapPerson(totals, 1);
        assertEquals("Jules's total", text(totals, R.id.totals_title));
        String full = amount(totals, R.id.grand_total);

        // Marked; the mark is pushed and comes back in a pull; then undone.
        String pulled = session.lastPullUpdate;
        tap(totals, R.id.action_bday);
        assertEquals("$0.00", amount(totals, R.id.grand_total));
        phone.waitFor(Duration.ofSeconds(4));
        assertTrue(phone.waitUntil(() -> !pulled.equals(session.lastPullUpdate), 10000));
        tap(totals, R.id.action_bday);
        assertFalse(totals.findViewById(R.id.bday_message).isShown());
        assertEquals(full, amount(totals, R.id.grand_total));
        phone.waitFor(Duration.ofSeconds(4));
        // Four seconds let the undo reach the server before the other phone pulls.
        assertEquals(0, jules.pull(session.billSplitId).getJSONArray("birthday_people").length());
        assertEquals(grandTotal, "$" + sumOfTotals(totals, "Mara", "Jules"));
        assertEquals(full, amount(totals, R.id.grand_total));
    }

    /**
     * Ann takes Pasta and Bob takes Wine, so Ann owes 12.00 × 1.18 = 14.16 and Bob owes 8.00 ×
     * 1.18 = 9.44. Dee joins from her own phone. After paying Bob 14.16 in cash, Ann's total is
     * 0.00 and Bob's is 9.44 + 14.16 = 23.60.
     */
    @Test
    public void cashPaymentShowsOnPayerAndRecipient() throws Exception {
        // Bill pager order: Bob, Ann.
        Activity bill = ownerBill(new String[] {"Ann", "Bob"}, "Pasta", "12.00", "Wine", "8.00");
        tapRow(bill, 1);
        tapPerson(bill, 1);
        tapRow(bill, 0);
        joinFromAnotherPhone("Dee");
        tap(bill, R.id.action_button_next);
        tap(phone.top(), R.id.action_button_next);
        Activity totals = phone.top();
        assertEquals("$14.16", amount(totals, R.id.grand_total));

        tap(totals, R.id.action_payment);
        Activity payment = phone.top();
        assertEquals(PaymentActivity.class, payment.getClass());
        // The server enables Square Cash; it reaches only people with their own phone.
        tap(payment, R.id.payment_method_square_cash);
        assertFalse(payment.findViewById(R.id.payment_method_unavailable_message).isShown());
        ListView recipients = payment.findViewById(R.id.recipients_list);
        // Only Dee has her own phone, so she is the one recipient here; cash also lists Bob.
        assertEquals(1, recipients.getCount());
        tap(payment, R.id.payment_method_cash);
        assertEquals(2, recipients.getCount());
        assertEquals("Bob", ((Person) recipients.getItemAtPosition(0)).getName());
        recipients.performItemClick(recipients.getChildAt(0), 0, 0);
        phone.settle();
        tap(payment, R.id.button_pay);
        // The first Pay tap leaves the payment screen open; the second completes it and returns to
        // totals.
        assertEquals(payment, phone.top());
        tap(payment, R.id.button_pay);

        assertEquals(totals, phone.top());
        assertEquals("Ann made a payment of $14.16 to Bob by Cash.", dialogText(totals, R.id.dialog_confirm_message));
        press(totals, R.id.dialog_button_positive);
        // A sent payment shows as negative and is taken off the payer's total.
        assertEquals("-$14.16", amount(totals, R.id.payments));
        assertEquals("$0.00", amount(totals, R.id.grand_total));
        tap(totals, R.id.payments);
        assertEquals("Sent\n$14.16 to Bob by Cash", dialogText(totals, R.id.dialog_confirm_message));
        press(totals, R.id.dialog_button_positive);
        tapPerson(totals, 1);
        assertEquals("Bob's total", text(totals, R.id.totals_title));
        assertEquals("$14.16", amount(totals, R.id.payments));
        assertEquals("$23.60", amount(totals, R.id.grand_total));
    }

    // ---- helpers ----

    /** Another phone registers, joins with the share code and adds its user, as the app does. */
    private void joinFromAnotherPhone(String name) throws Exception {
        BillSplitSession session = BillSplitSession.INSTANCE;
        OtherPhone other = new OtherPhone(server, "other-phone");
        other.join(new Person(other.userId, name));
        // The count is taken before waiting, so the wait ends once the app has pulled the new
        // person.
        int before = session.people.size();
        assertTrue(phone.waitUntil(() -> session.people.size() > before, 10000));
    }

    /** Skip → confirm from the launcher, then adds people and items through the bill's dialogs. */
    private Activity ownerBill(String[] people, String... items) {
        // The first name goes into the dialog already open on the new bill; each later person
        // needs the add-person tap first. The items come as name and amount pairs.
        Activity bill = skipPhoto(tap(phone.launch(), R.id.button_new_bill));
        for (int i = 0; i < people.length; i++) {
            if (i > 0) tap(bill, R.id.add_person_button);
            enter(bill, null, people[i]);
        }
        for (int i = 0; i < items.length; i += 2) addItem(bill, items[i], items[i + 1]);
        return bill;
    }

    private static String label(Activity activity, int row) {
        // This reads the first child of the row's layout, which holds the row's label.
        return ((TextView) ((RelativeLayout) activity.findViewById(row)).getChildAt(0)).getText().toString();
    }

    /** Pages through the people on Totals, checks each one's lines, and adds up their grand totals. */
    private BigDecimal sumOfTotals(Activity totals, String... names) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int page = 0; page < names.length; page++) {
            tapPerson(totals, page);
            assertEquals(names[page] + "'s total", text(totals, R.id.totals_title));
            BigDecimal total = cents(amount(totals, R.id.grand_total));
            // Each grand total must equal the pre-tip amount plus the tip plus the payments, where
            // a sent payment counts negative.
            assertEquals(total, cents(amount(totals, R.id.pretip)).add(cents(amount(totals, R.id.tip)))
                    .add(cents(amount(totals, R.id.payments))));
            sum = sum.add(total);
        }
        return sum;
    }

    private static BigDecimal cents(String amount) {
        // Only the "$" is removed, so a value such as "-$14.16" becomes -14.16; unlike the cents
        // helper in SplitRulesTest, nothing is rounded.
        return new BigDecimal(amount.replace("$", ""));
    }
}
