/*
 * Shows one person's share of the current bill as four rows (pre-tip amount, tip, payments and
 * grand total), all read from the BillSplitSession singleton and PayoutCalculator. The bill owner
 * pages through the current user, temporary persons and other users, can mark the selected person
 * as having a birthday, and sees a warning about unassigned items. A joiner sees only their own
 * totals, with the footer hidden. currentShare is the Person every update method reads; onStart
 * rebinds it by id and onResume redraws. The session is saved in onPause, and its screen index is
 * 3 while this screen is shown and 2 after finish.
 */
package com.synonia.tab;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.payments.PaymentActivity;
import com.synonia.tab.payments.PaymentMethods;
import com.synonia.tab.ui.CurrencyFormatter;
import com.synonia.tab.venmo.VenmoPrefs;

public class TotalsActivity extends BaseBillActivity {

    private TextView titleText;
    private TextView bdayMessage;
    private TextView pretipSubtitle;
    private TextView tipSubtitle;
    private TextView paymentsSubtitle;
    private TextView warningMessage;

    private ViewGroup pretipLayout;
    private ViewGroup tipLayout;
    private ViewGroup paymentsLayout;
    private ViewGroup grandTotalLayout;

    private View bdayAction;
    private View paymentAction;
    private View addVenmoButton;

    /**
     * pager and adapter exist only for the owner: setupPager creates them, and refreshPager, which
     * onDataUpdated reaches only for the owner, relies on them.
     */
    private PersonListPager pager;
    private PersonPagerAdapter adapter;

    // Display details for the user currently selected in the pager
    private Person currentShare = new Person();

    // All Person objects of the current bill.
    private PersonList allShares;

    // Records Person objects currently displayed in the pager. The first item is always for the primary user.
    // When the current user is not the bill owner, this list has only one item.
    private PersonList visibleShares;

    /**
     * Read once in onCreate; later ownership changes in the session do not affect this screen.
     */
    private boolean isOwner;

    /**
     * Request code for PaymentActivity; onActivityResult checks it together with
     * RESULT_CODE_PAYMENT_COMPLETE.
     */
    private static final int REQUEST_CODE_PAYMENT = 301;
    public static final int RESULT_CODE_PAYMENT_COMPLETE = 302;

    //======== Init stuff ==================  Activity Lifecycle  ============//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_totals);
        final BillSplitSession bss = BillSplitSession.INSTANCE;

        isOwner = bss.isOwner();

        setNavBarLabels(isOwner ? R.string.nav_totals_back_owner : R.string.nav_totals_back_joiner, R.string.nav_totals_start_over);

        // Top level layouts
        titleText = findViewById(R.id.totals_title);
        bdayMessage = findViewById(R.id.bday_message);

        // Totals layouts
        pretipLayout = findViewById(R.id.pretip);
        tipLayout = findViewById(R.id.tip);
        paymentsLayout = findViewById(R.id.payments);
        grandTotalLayout = findViewById(R.id.grand_total);

        // Subtitle layouts
        pretipSubtitle = findViewById(R.id.pretip_subtitle);
        tipSubtitle = findViewById(R.id.tip_subtitle);
        paymentsSubtitle = findViewById(R.id.payments_subtitle);

        // Footer layouts
        bdayAction = findViewById(R.id.action_bday);
        paymentAction = findViewById(R.id.action_payment);
        addVenmoButton = findViewById(R.id.button_add_venmo);
        warningMessage = findViewById(R.id.warning_message);

        // Use the global Person list
        allShares = bss.people;

        currentShare = bss.getCurrentPerson();

        // Runs before the pager exists, which is fine because updateTotals only touches views and
        // currentShare.
        updateTotals();  // Display totals for person associated with this mobile device instance.

        if (isOwner) {
            setupPager();

            // Init the bday selector button
            bdayAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleBdayShare();
                }
            });
        }
        else {
            // A joiner still gets visibleShares, holding just the current person, so onDataUpdated
            // can rebuild it without a pager.
            rebuildVisibleShares();

            // Hide unused layouts
            findViewById(R.id.footer).setVisibility(View.GONE);
            bdayAction.setVisibility(View.GONE);
            warningMessage.setVisibility(View.GONE);
        }

        getTutorialManager().inflateOverlay();

        // Init theme colors
        findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.background_default));
    }

    /**
     * Saving before super.onPause stores the session whenever the screen leaves the foreground,
     * including when the payment screen opens on top.
     */
    @Override
    public void onPause() {
        // Always save locally.
        BillSplitSession.INSTANCE.save(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        resumeTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        getTutorialManager().showNextTutorial();

        // May have changed in another activity.
        updateTotals();

        // Only the owner's layout shows the warning; onCreate hides the joiner's warning view.
        if (isOwner)
            updateStrayItemsWarning();
    }

    @Override
    public void onStart() {
        super.onStart();
        final BillSplitSession bss = BillSplitSession.INSTANCE;
        // Use the global Person list
        allShares = bss.people;
        // Rebinds currentShare to the Person with the same user id in the session's current list,
        // so the display and edits such as the birthday toggle act on that list's object.
        currentShare = allShares.findById(currentShare.getUserId());

        bss.setCurrentScreen(3);
    }

    @Override
    public void finish() {
        BillSplitSession.INSTANCE.setCurrentScreen(2);
        super.finish();
    }

    //======== Navigation start over  ===============================//

    private void showStartOverDialog() {
        // The message appends getSaveStatusMessage to the base text; a positive answer comes back
        // through onPositiveClick, keyed by R.string.dialog_start_over.
        ConfirmDialogFragment startOver = ConfirmDialogFragment.ofMessage(R.string.dialog_start_over, getResources().getString(R.string.dialog_start_over_message) + getSaveStatusMessage());
        enqueueDialog(startOver);
    }

    //========================  Payment actions  ===============================//

    private void openPaymentScreen() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // The payment screen receives the selected person's user id as the payer, and its result
        // returns to onActivityResult under REQUEST_CODE_PAYMENT.
        intent.putExtra("extra_payer_id", currentShare.getUserId());
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);

        overridePendingTransition(R.anim.home_content_slide_on_bottom, R.anim.home_content_slide_off_top);
    }

    //============  Utility dialogs ======================//

    public void showTooManyBdays() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.ofResources(R.string.dialog_too_many_bdays, R.string.dialog_too_many_bdays_message);
        enqueueDialog(dialog);
    }

    public void showPaymentSummary(Person p) {
        String payments = p.describePayments(getResources());

        // No dialog is shown when the person has no payments to describe.
        if (!TextUtils.isEmpty(payments)) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.create(R.string.dialog_payments_summary, p.getName(), payments, true, false);

            enqueueDialog(dialog);
        }
    }

    public void showPaymentComplete(String amount, String recipientName) {
        String message;
        // A non-empty amount such as "$12.00" becomes " of $12.00"; a null or empty one becomes
        // "", so the message carries no amount.
        if (!TextUtils.isEmpty(amount))
            amount = " of " + amount;
        else
            amount = "";

        // The owner message names the recipient; joiners, and an owner without a recipient name,
        // get the generic message.
        if (isOwner && !TextUtils.isEmpty(recipientName)) {
            message = getResources().getString(R.string.dialog_payment_complete_message_owner, recipientName, amount);
        }
        else {
            message = getResources().getString(R.string.dialog_payment_complete_message_joiner, amount);
        }

        ConfirmDialogFragment finalDialog = ConfirmDialogFragment.ofMessage(R.string.dialog_payment_complete, message);
        enqueueDialog(finalDialog);
    }


    //========================  Pager  ===============================//

    private void rebuildVisibleShares() {
        // Clears and refills the existing list instead of creating a new one, keeping the instance
        // that setupPager passed to PersonPagerAdapter.
        BillSplitSession bss = BillSplitSession.INSTANCE;

        if (visibleShares == null) {
            visibleShares = new PersonList();
        }
        else {
            visibleShares.clear();
        }

        // Order is current person first, then temporary persons, then other users, so index 0 is
        // the primary user; a joiner stops after this first entry.
        visibleShares.add(bss.getCurrentPerson());

        if (!isOwner)
            return;

        // Add temporary persons
        for (int i = 0; i < allShares.size(); i++) {
            if (allShares.get(i).isTemporary())
                visibleShares.add(allShares.get(i));
        }

        // Add other users
        for (int i = 0; i < allShares.size(); i++) {
            if (allShares.get(i).isOtherUser())
                visibleShares.add(allShares.get(i));
        }
    }

    /**
     * Builds the owner's pager over visibleShares. Selecting a page looks that person up by user
     * id in allShares, makes them currentShare, and redraws the totals and the highlight.
     */
    private void setupPager() {
        pager = findViewById(R.id.peoplelist);
        rebuildVisibleShares();

        adapter = new PersonPagerAdapter(visibleShares);

        // Should the limit be count - 1?
        pager.setOffscreenPageLimit(Math.max(adapter.getCount(), 1));
        pager.setAdapter(adapter);

        PersonListPagerContainer container = findViewById(R.id.pager_container);
        pager.setOnPageChangeListener(new PagerRedrawListener(container) {

            @Override
            public void onPageSelected(int position) {
                Person p = visibleShares.get(position);
                currentShare = allShares.findById(p.getUserId());
                updateTotals();
                adapter.highlightSelected(pager);
            }

        });
    }

    // Could call this on resume. For now just calling on data change.
    private void refreshPager() {
        // Keeps the selected page when it still exists after the rebuild and otherwise falls back
        // to the first: with prev 3 and only 3 pages left, the selection goes to index 0.
        int prev = pager.getCurrentItem();
        rebuildVisibleShares();
        adapter.notifyDataSetChanged();

        // The currently selected page has been updated when Person object members have changed.
        // This call updates style highlights the selected current Person.

        if (prev < visibleShares.size()) {
            pager.setCurrentItem(prev);
        }
        else {
            pager.setCurrentItem(0);
        }

        adapter.highlightSelected(pager);
        // updateTotals runs last so the figures match whichever page ended up selected.
        updateTotals();
    }

    /**
     * Row views are read by position, child 0 being the label and child 1 the amount, so the
     * layout must keep that order; the same holds for the other total rows.
     */
    private void updatePreTip() {
        TextView label = (FontableTextView)pretipLayout.getChildAt(0);
        label.setText(R.string.totals_pre_tip);

        TextView totalTextView = (FontableTextView)pretipLayout.getChildAt(1);
        String totalText = CurrencyFormatter.formatFloatCurrency(PayoutCalculator.getPreTipTotal(currentShare));
        totalTextView.setText(totalText);

        // The base text gets one fragment appended per condition, in this order: included tip,
        // discounts, then a note when this person covers part of a birthday share. Birthday
        // persons get an empty subtitle.
        String subtitle = getResources().getString(R.string.totals_pre_tip_subtitle_base);

        // Birthday singularity
        if (currentShare.isBirthday()) {
            subtitle = "";
        }
        else {
            BillSplitSession bss = BillSplitSession.INSTANCE;
            if (bss.totals.hasIncludedTip()) {
                subtitle += getResources().getString(R.string.totals_pre_tip_subtitle_included_tip);
            }

            if (bss.totals.hasDiscounts()) {
                subtitle += getResources().getString(R.string.totals_pre_tip_subtitle_discount);
            }

            if (!currentShare.isBirthday() && PayoutCalculator.getBirthdayShare(currentShare) > 0) {
                subtitle += getResources().getString(R.string.totals_pre_tip_subtitle_bday_share);
            }
        }

        pretipSubtitle.setText(subtitle);
    }

    private void updateTip() {
        BillSplitSession bss = BillSplitSession.INSTANCE;
        TextView labelView = (FontableTextView)tipLayout.getChildAt(0);
        // When the bill already includes a tip, the row is labelled as additional tip.
        labelView.setText(bss.totals.hasIncludedTip() ? R.string.additional_tip : R.string.totals_tip);

        TextView totalTextView = (FontableTextView)tipLayout.getChildAt(1);
        String totalText = CurrencyFormatter.formatFloatCurrency(PayoutCalculator.getTipShare(currentShare));

        totalTextView.setText(totalText);

        String subtitle;

        if (currentShare.isBirthday()) {
            subtitle = "";
        }
        else {
            String tipPercent = bss.totals.getUserTipPercentText();
            // The subtitle shows the bill-wide tip percentage text, not a per-person value.
            subtitle = getResources().getString(R.string.totals_tip_subtitle, tipPercent);
        }

        tipSubtitle.setText(subtitle);
    }

    // Sets up the visible layouts for the totals
    private void updateTotals() {
        // Owners see the selected person's name followed by "'s"; joiners always see "Your".
        String who = isOwner ? currentShare.getName() + "'s" : "Your";
        titleText.setText(getResources().getString(R.string.totals_title, who));

        // Birthday message
        if (currentShare.isBirthday()) {
            bdayMessage.setVisibility(View.VISIBLE);
            bdayAction.setSelected(true);
        }
        else {
            // INVISIBLE keeps the message's space reserved, so toggling the birthday does not move
            // the rows below.
            bdayMessage.setVisibility(View.INVISIBLE);
            bdayAction.setSelected(false);
        }

        updatePreTip();
        updateTip();

        // Payments info
        updatePayments();

        // Grand total info
        updateGrandTotal();

        updateActionButtons();
    }

    private void updatePayments() {
        TextView labelView = (FontableTextView)paymentsLayout.getChildAt(0);
        labelView.setText(R.string.totals_payments);

        // The info icon and the tap-to-see-summary listener appear together, and only when the
        // person has sent or received payments.
        View counterView = paymentsLayout.findViewById(R.id.totals_item_icon_info);

        TextView totalTextView = (FontableTextView)paymentsLayout.getChildAt(1);
        totalTextView.setText(CurrencyFormatter.formatCurrency(currentShare.getBalanceText()));

        // Set payments made listeners and subtitle info
        String paymentSubtitle;
        if (currentShare.hasPaymentsReceived() || currentShare.hasPaymentsSent()) {
            String receivedStr = currentShare.hasPaymentsReceived() ? CurrencyFormatter.formatCurrency(currentShare.getReceivedTotalText()) : getString(R.string.totals_payments_subtitle_payments_amount_zero);
            String sentStr = currentShare.hasPaymentsSent() ? CurrencyFormatter.formatCurrency(currentShare.getSentTotalText()) : getString(R.string.totals_payments_subtitle_payments_amount_zero);
            paymentSubtitle = getString(R.string.totals_payments_subtitle, receivedStr, sentStr);
            // The listener reads currentShare when tapped, so it shows whoever is selected at that
            // moment.
            paymentsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPaymentSummary(currentShare);
                }
            });

            counterView.setVisibility(View.VISIBLE);
        }
        else {
            // Clearing the listener makes taps do nothing while there are no payments.
            paymentsLayout.setOnClickListener(null);
            paymentSubtitle = "";
            counterView.setVisibility(View.GONE);
        }

        paymentsSubtitle.setText(paymentSubtitle);
    }

    private void updateGrandTotal() {
        TextView labelView = (FontableTextView)grandTotalLayout.getChildAt(0);
        labelView.setText(R.string.totals_grand_total);

        TextView totalTextView = (FontableTextView)grandTotalLayout.getChildAt(1);
        String totalText = CurrencyFormatter.formatFloatCurrency(PayoutCalculator.getGrandTotalOwing(currentShare));

        totalTextView.setText(totalText);
    }

    private void updateStrayItemsWarning() {
        // Check for orphan items
        final BillSplitSession bss = BillSplitSession.INSTANCE;

        // The warning appears only when some items are unassigned and nobody has been paid yet; in
        // every other case the text is cleared to "".
        int numStrayItems = bss.countUnassignedItems();
        String warning = "";

        if (numStrayItems > 0)
            if (bss.countPaidPeople() == 0)
                warning = getResources().getQuantityString(R.plurals.totals_warning_message_stray_items, numStrayItems, numStrayItems);

        warningMessage.setText(warning);
    }

    //====================  UI Action buttons  ===========================//

    public void toggleBdayShare() {
        // Removing a birthday is always allowed.
        if (currentShare.isBirthday()) {
            currentShare.setBirthday(false);
            updateTotals();
        }
        else {
            // Enforce at least one person is liable for payments
            BillSplitSession bss = BillSplitSession.INSTANCE;
            int countBdays = 0;

            for (Person p : allShares) {
                if (p.isBirthday())
                    countBdays++;
            }

            // At least one person must stay without a birthday: with 4 people and 3 birthdays
            // already set, 3 < 3 fails and the too-many dialog is shown instead. allShares and
            // bss.people are the same list once onCreate or onStart has run.
            if (countBdays < (bss.people.size() - 1)) {
                currentShare.setBirthday(true);
                updateTotals();
            }
            else {
                showTooManyBdays();
            }
        }

        // Runs in every branch, including a refused toggle.
        onBillChanged();
    }

    //============= Action buttons -- UI updates =========================//

    private void setPaymentEnabled(boolean enabled) {
        // Disabling also clears the listener and clickability, so a disabled button cannot open
        // the payment screen.
        paymentAction.setEnabled(enabled);

        if (enabled) {
            paymentAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPaymentScreen();
                }
            });
        }
        else {
            paymentAction.setOnClickListener(null);
            paymentAction.setClickable(false);
        }
    }

    private void setAddVenmoVisible(boolean visible) {
        if (visible) {
            addVenmoButton.setVisibility(View.VISIBLE);
            addVenmoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchVenmoAuth();
                }
            });
        }
        else {
            addVenmoButton.setVisibility(View.GONE);
        }
    }

    /**
     * A shown person's button is enabled only when their grand total owing is above zero and the
     * bill has more than one person; a grand total of 0 leaves it visible but disabled. Returns
     * whether the button ended up enabled.
     */
    private boolean updateActionButtons() {
        // Always hide the payment button when the person is not shown.
        if (!currentShare.isShown()) {
            setPaymentEnabled(false);
            paymentAction.setVisibility(View.GONE);
        }
        else {
            paymentAction.setVisibility(View.VISIBLE);

            float amountToPayForMe = PayoutCalculator.getGrandTotalOwing(currentShare);
            boolean canReceivePayment = (amountToPayForMe > 0);
            boolean hasOtherPersons = allShares.size() > 1;
            boolean isPaymentEnabled = canReceivePayment && hasOtherPersons;

            setPaymentEnabled(isPaymentEnabled);
        }

        // Show "Enable Venmo" button: if we can use Venmo; if we are the payer; and if we are not logged in
        setAddVenmoVisible(PaymentMethods.isMethodAvailable(getApplicationContext(), 0) && currentShare.isCurrentUser() && !VenmoPrefs.isLoggedIn(getApplicationContext()));

        return paymentAction.isEnabled();
    }

    //===========================-- Callbacks --==========================//

    @Override
    protected void onVenmoAuthorized() {
        addVenmoButton.setVisibility(View.GONE);
        Toast.makeText(this, R.string.add_venmo_confirmation, Toast.LENGTH_SHORT).show();
    }

    //============ Completion callbacks ==============//

    // Handles the result of the payment flow.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the payment request with RESULT_CODE_PAYMENT_COMPLETE triggers anything; other
        // result codes do nothing.
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_CODE_PAYMENT :
                switch(resultCode) {
                    case RESULT_CODE_PAYMENT_COMPLETE:
                        // The bill is marked changed before the dialog. A missing data intent or
                        // missing extras give empty or null strings, which showPaymentComplete
                        // treats as absent.
                        onBillChanged();
                        String paymentSummary = "";
                        String recipientName = "";

                        if (data != null) {
                            paymentSummary = data.getStringExtra("result_payment_summary");
                            recipientName = data.getStringExtra("result_payer_name");
                        }

                        showPaymentComplete(paymentSummary, recipientName);
                        break;
                    default:
                        break;
                }
                break;
        }
    }



    //================ Override template methods ======================================//

    @Override
    public void onDataUpdated() {
        // Owners rebuild the pager, which also redraws the totals, and recheck the warning;
        // joiners rebuild their one-entry list and redraw.
        if (isOwner) {
            refreshPager();
            updateStrayItemsWarning();
        }
        else {
            rebuildVisibleShares();
            updateTotals();
        }
    }

    public void actionNavigateBack(View view) {
        finish();
    }

    public void actionNavigateNext(View view) {
        showStartOverDialog();
    }

    @Override
    public void onPositiveClick(int titleResId) {
        super.onPositiveClick(titleResId);

        switch (titleResId) {
            // Confirming the start-over dialog leaves the bill through exitBill; other dialog
            // titles need nothing here.
            case R.string.dialog_start_over:
                exitBill();
                break;
            default:
                break;
        }
    }

}
