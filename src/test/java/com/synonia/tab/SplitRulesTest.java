/*
 * These tests check the splitting arithmetic on the shared BillSplitSession singleton, which is
 * reset before each test and filled with Ann, the current user with id 7, plus Bob and Cy with ids
 * -1 and -2. The helpers add items and totals straight to the session without any screens.
 * grandTotal and sumOfPayouts round every value to cents as BigDecimal, so whether everyone's
 * shares add up to the bill can be compared exactly.
 */
package com.synonia.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synonia.tab.allocation.AmountSplitter;
import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.ui.CurrencyFormatter;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that tax and tip, totals and payments rest on. */
@RunWith(RobolectricTestRunner.class)
public class SplitRulesTest {

    /**
     * This is one instance for the whole run, so state from other tests stays in it unless reset.
     */
    private final BillSplitSession session = BillSplitSession.INSTANCE;
    private Person ann, bob, cy;

    @Before
    public void setUp() {
        session.reset();
        // This matches Ann's id, which makes Ann the current user.
        session.userId = 7;
        ann = add(7, "Ann");
        bob = add(-1, "Bob");
        cy = add(-2, "Cy");
    }

    @Test
    public void splitterRoundsToCentsThatAddUpToTheTotal() {
        // 10/3 gives 3.33 each, and the cent left over goes to one share, so the total is 10.00.
        assertArrayEquals(decimals("3.33", "3.33", "3.34"), AmountSplitter.splitAmount(10f, 3));
        // Shares that round to nothing are dropped.
        assertArrayEquals(decimals("0.01"), AmountSplitter.splitAmount(0.01f, 3));
        // A zero amount gives no shares at all.
        assertEquals(0, AmountSplitter.splitAmount(0f, 3).length);
        // Cents go to the smallest (the first of equals) or come from the largest; zeros can be
        // left alone.
        assertArrayEquals(decimals("3.34", "3.33", "3.33"),
                AmountSplitter.allocateAmounts(new Float[] {3.334f, 3.334f, 3.334f}, 10f, false));
        // 0 + 5.00 + 5.00 is one cent over 9.99, so the cent is taken from the first of the two
        // largest.
        assertArrayEquals(decimals("0.00", "4.99", "5.00"),
                AmountSplitter.allocateAmounts(new Float[] {0f, 5f, 5f}, 9.99f, false));
        // When true, the zero is skipped, so the missing cent goes to the smallest non-zero share,
        // index 1.
        assertArrayEquals(decimals("0.00", "5.01", "5.00"),
                AmountSplitter.allocateAmounts(new Float[] {0f, 5f, 5f}, 10.01f, true));
        // When false, the zero is the smallest share and takes the cent.
        assertArrayEquals(decimals("0.01", "5.00", "5.00"),
                AmountSplitter.allocateAmounts(new Float[] {0f, 5f, 5f}, 10.01f, false));
    }

    @Test
    public void payoutsSplitSharedItemsTaxAndTipToTheCent() {
        item("10.00", ann, bob, cy);
        item("7.01", bob);
        bill("1.00");
        // 10.00 is even: ids ascending (-2, -1, 7) take the ascending cuts, so Ann gets the extra cent.
        assertEquals(3.34f, PayoutCalculator.getSubtotalOwing(ann), 0f);
        assertEquals(3.33f, PayoutCalculator.getSubtotalOwing(cy), 0f);
        // The subtotal 17.01, tax 1.00 and tip, each rounded to cents, must equal the sum of the
        // three rounded totals.
        assertEquals(grandTotal(), sumOfPayouts());
    }

    @Test
    public void birthdayItemsArePooledAmongTheOthers() {
        item("11.00", ann, bob, cy);
        item("4.00", cy);
        bill("2.00");
        cy.setBirthday(true);
        // 11.00 is odd: ids descending, so Cy's cut is 3.67. Cy's 7.67 is split between Ann and
        // Bob; it rounds to an even 8, so ids ascend and Ann, the higher, gets 3.84.
        assertEquals(3.84f, PayoutCalculator.getBirthdayShare(ann), 0f);
        // A birthday person's share is zero; the others cover it.
        assertEquals(0f, PayoutCalculator.getBirthdayShare(cy), 0f);
        assertEquals(0f, PayoutCalculator.getGrandTotalOwing(cy), 0f);
        assertEquals(grandTotal(), sumOfPayouts());

        // A payment moves its amount from the payer's total to the recipient's, even a birthday's.
        float annBefore = PayoutCalculator.getGrandTotalOwing(ann);
        // Ann pays Cy 5.00; Cy's total goes from 0 to 5 because a received payment adds to the
        // recipient's total.
        Payment payment = new Payment(0, "5.00", ann.getUserId(), cy.getUserId(), 1);
        ann.addPaymentSent(payment);
        cy.addPaymentReceived(payment);
        assertEquals(annBefore - 5f, PayoutCalculator.getGrandTotalOwing(ann), 0.001f);
        assertEquals(5f, PayoutCalculator.getGrandTotalOwing(cy), 0f);
        assertEquals(grandTotal(), sumOfPayouts());
    }

    @Test
    public void strayItemsAreLeftOutOfEveryonesTotal() {
        item("10.00", ann, bob);
        item("5.00");
        bill("1.50");
        // The 5.00 item has no owner, so it counts as unassigned.
        assertEquals(1, session.countUnassignedItems());
        // Each pays their own items' part of the tax and tip; the stray item's part is nobody's.
        assertEquals(5.5f + 0.9f, PayoutCalculator.getGrandTotalOwing(ann), 0.001f);
        // The stray item and its part of the tax and tip are owed by nobody, so the payouts fall
        // short of the grand total.
        assertTrue(sumOfPayouts().compareTo(grandTotal()) < 0);
    }

    @Test
    public void tipFollowsSubtotalAndIncludedTipClearsAndRestoresThePercent() throws Exception {
        BillAmounts amounts = new BillAmounts();
        amounts.setSubtotal("50.00");
        // The default 18% of 50.00 is 9.00.
        assertEquals(9f, Float.parseFloat(amounts.getUserTip()), 0.001f);
        amounts.setUserTipPercent(20);
        // The tip is kept as a percent, so a new subtotal of 40.00 gives 20% = 8.00.
        amounts.setSubtotal("40.00");
        assertEquals("$8.00", amounts.getUserTipFormatted());

        amounts.setIncludedTip("5.00");
        assertEquals(0, amounts.getUserTipPercent());
        assertEquals("0%", amounts.getUserTipPercentText());
        // A percent chosen beside an included tip is not remembered.
        amounts.setUserTipPercent(5);
        // Clearing the included tip brings back 20%, the percent set before it, and not the 5.
        amounts.setIncludedTip("0.00");
        assertEquals(20, amounts.getUserTipPercent());
        assertEquals("$8.00", amounts.getUserTipFormatted());

        // Discounts are refused above subtotal, tips and tax together.
        amounts.setTax("2.00");
        // 40.00 + 2.00 tax + 8.00 tip = 50.00, so 50.00 is covered and 50.01 is not.
        assertTrue(amounts.isAmountCovered("50.00"));
        assertFalse(amounts.isAmountCovered("50.01"));

        // Without a saved percent, it is worked out from the amounts; with an included tip the
        // legacy additional tip is the user's tip.
        BillAmounts saved = new BillAmounts(new JSONObject("{subtotal:'40.00', included_tip:'4.00',"
                + " user_tip:'9.00', additional_tip:'6.00', discounts:'0.00', tax:'0.00'}"));
        assertEquals("6.00", saved.getUserTip());
        // The 6.00 tip on the 40.00 subtotal is 15%.
        assertEquals(15, saved.getUserTipPercent());
    }

    @Test
    public void currencyFormatting() {
        // Half a cent rounds up in formatCurrency and formatRounded, but formatPlain gives 0.12.
        assertEquals("$0.13", CurrencyFormatter.formatCurrency("0.125"));
        assertEquals("0.12", CurrencyFormatter.formatPlain("0.125"));
        assertEquals("0.13", CurrencyFormatter.formatRounded("0.125"));
        // A tiny negative shows as $0.00 rather than negative zero; empty or unparseable text
        // becomes zero.
        assertEquals("$0.00", CurrencyFormatter.formatCurrency("-0.001"));
        assertEquals("-$14.16", CurrencyFormatter.formatCurrency("-14.16"));
        assertEquals("$0.00", CurrencyFormatter.formatCurrency(""));
        assertEquals("0.00", CurrencyFormatter.formatPlain("abc"));
        assertEquals("$5.46", CurrencyFormatter.formatFloatCurrency(5.4612f));
        // Below half a cent counts as zero; 0.005 does not.
        assertTrue(CurrencyFormatter.isZeroAmount("0.004"));
        assertFalse(CurrencyFormatter.isZeroAmount("0.005"));
    }

    // ---- helpers ----

    private Person add(int id, String name) {
        Person person = new Person(id, name);
        session.people.add(person);
        return person;
    }

    private void item(String amount, Person... owners) {
        // With no owners passed, the item is left unassigned.
        BillItem item = new BillItem("item", amount);
        for (Person owner : owners) item.addOwner(owner);
        session.items.add(item);
    }

    /** Subtotal from the items, the tax, and the default 18% tip. */
    private void bill(String tax) {
        // The subtotal comes from recomputeTotals over session.items, so call this after every
        // item has been added.
        session.recomputeTotals();
        session.totals.setTax(tax);
    }

    /** The grand total as TaxTipActivity shows it: each row rounded to cents. */
    private BigDecimal grandTotal() {
        BillAmounts t = session.totals;
        // Discounts are left out, since none of these tests set any.
        return cents(t.getSubtotal()).add(cents(t.getTax())).add(cents(t.getUserTip()));
    }

    /** Everyone's grand total as TotalsActivity shows it, added up. */
    private BigDecimal sumOfPayouts() {
        BigDecimal sum = BigDecimal.ZERO;
        // getGrandTotalOwing's value is turned to text and rounded, as the totals screen shows it.
        for (Person p : session.people) sum = sum.add(cents(PayoutCalculator.getGrandTotalOwing(p).toString()));
        return sum;
    }

    private static BigDecimal cents(String amount) {
        // A two-place BigDecimal keeps equals exact when the two sums are compared.
        return new BigDecimal(CurrencyFormatter.formatRounded(amount));
    }

    private static BigDecimal[] decimals(String... values) {
        BigDecimal[] result = new BigDecimal[values.length];
        for (int i = 0; i < values.length; i++) result[i] = new BigDecimal(values[i]);
        return result;
    }
}
