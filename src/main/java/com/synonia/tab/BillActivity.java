/*
 * Runs the bill-editing screen over the items and people held in BillSplitSession.INSTANCE. Taps
 * toggle the pager's current person on an item. An owner's long press opens an edit tray whose
 * dialogs delete, divide or edit the selected item, and each change recomputes session totals and
 * calls onBillChanged. For an owner it also registers the user if needed, creates the bill through
 * the request queue and shows the returned share code, while a joiner sees a personal subtotal
 * instead. selectedItemIndex and selectedView carry the tray's item to the dialog callbacks, and
 * onStart rebinds the lists from the session.
 */
package com.synonia.tab;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;

import com.synonia.tab.allocation.AmountSplitter;
import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.api.ApiUrls;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.request.BillsplitErrorListener;
import com.synonia.tab.request.BillsplitJsonRequest;
import com.synonia.tab.request.UserInfoResponseListener;
import com.synonia.tab.ui.AnimationEndListener;
import com.synonia.tab.ui.CurrencyFormatter;
import com.synonia.tab.ui.DisplayUtils;
import com.synonia.tab.venmo.VenmoPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BillActivity extends BaseBillActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener, EditDialogFragment.OnBillEditListener {
    /**
     * Both reference the session's own lists rather than copies, and onCreate and onStart reassign
     * them from BillSplitSession.INSTANCE.
     */
    public BillList items;
    public PersonList persons;

    private ListView itemsList;
    private BillItemAdapter itemAdapter;
    private PersonPagerAdapter personPagerAdapter;
    private PersonListPager personPager;
    private RelativeLayout footer;
    private FontableTextView quickReturnText;
    private TextView subtotalText;

    /**
     * Person whose items are marked settled. It is a blank placeholder until onStart, addPerson or
     * a pager page change picks one from persons.
     */
    private Person currentPerson = new Person();
    /**
     * Shared by RetryCreateBill and RetryRegisterUser and never reset here, so both request kinds
     * together get three retries.
     */
    private int retryCount = 0;

    /**
     * Read once from the session in onCreate. It gates owner-only behaviour such as editing items,
     * the share code and navigation to tax and tip.
     */
    private boolean isOwner;
    /**
     * Index of the item whose edit tray was last opened. The delete, divide and edit dialogs act
     * on it once confirmed.
     */
    private int selectedItemIndex = 0;
    /**
     * Row whose edit tray is showing, or null when none is; isEditTrayShown tests exactly this.
     */
    private View selectedView = null;

    /**
     * Handles the preflight response that registers the user. Its parse errors go down the same
     * retry path as request errors.
     */
    private class RegisterUserListener extends UserInfoResponseListener {
        public RegisterUserListener() {
            super(getApplicationContext());
        }

        @Override
        public void onParseError() {
            // Counts against the shared retry budget and re-sends the registration.
            new RetryRegisterUser().onUnknownError();
        }

        @Override
        public void onSessionSaved() {
            BillSplitSession s = BillSplitSession.INSTANCE;

            // The person stored under id 0 takes on the user id the session now holds.
            if (s.people.hasPersonId(0)) s.people.findById(0).setUserId(s.userId);
            if (!isBillPending()) showShareCodeDisabled();

            // With registration done, the bill itself is created, finishing the chain that
            // setupShareCode started.
            createBill();
        }
    }

    /**
     * Retries bill creation. Once the shared budget is spent, it reports failure only while the
     * bill is still pending.
     */
    private class RetryCreateBill extends BillsplitErrorListener {
        @Override
        public void onUnknownError() {
            // Post-increment means counts 0, 1 and 2 retry, so the fourth failure across both
            // request kinds lands in the else branch.
            if (retryCount++ < 3) {
                createBill();
            } else if (isBillPending()) {
                showShareCodeNotLoaded();
            }
        }
    }

    private class RetryRegisterUser extends BillsplitErrorListener {
        @Override
        public void onUnknownError() {
            if (retryCount++ < 3) {
                registerUser();
            } else {
                // Unlike bill creation, running out of retries here shows the not-loaded message
                // whatever state the bill is in.
                showShareCodeNotLoaded();
            }
        }
    }

    /**
     * Stores the ids returned for a created bill and shows the share code while the bill is still
     * pending.
     */
    private class ShareCodeListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                BillSplitSession s = BillSplitSession.INSTANCE;

                // billSplitId is stored before share_id is read, so a response lacking share_id
                // leaves billSplitId set while still taking the retry path.
                s.billSplitId = response.getString("billsplit_id");
                s.shareId = response.getString("share_id");

                if (isBillPending()) showShareCode(s.shareId);

                FirebaseCrashlytics.getInstance().setCustomKey("billsplit_id", s.billSplitId);

                if (persons.hasPersonId(s.userId)) resumeTracking();
            } catch (JSONException e) {
                // A missing field is treated like a request failure and uses up the shared retry
                // budget.
                new RetryCreateBill().onUnknownError();
            }
        }
    }

    /**
     * Removes the item from the bill but keeps it, flagged deleted, in the session's deletedItems
     * list.
     */
    private void archiveItem(int itemIndex) {
        // The flag is set through get before remove, which hands that same object to deletedItems.
        items.get(itemIndex).setDeleted(true);

        BillSplitSession.INSTANCE.deletedItems.add(items.remove(itemIndex));

        itemAdapter.notifyDataSetChanged();
        BillSplitSession.INSTANCE.recomputeTotals();

        // Only a joiner's footer shows a subtotal, so only then is it refreshed, with the bounce
        // animation.
        if (!isOwner) updateSubtotal(true);
        onBillChanged();
    }

    /**
     * Replaces one item with numberToSplit items that share its description and take their amounts
     * from AmountSplitter, placed where the original stood. For example, splitting index 2 into 3
     * puts the parts at 2, 3 and 4 and shifts the old index 3 to 5.
     */
    private void splitItem(int itemIndex, int numberToSplit) {
        BillItem item = items.get(itemIndex);
        String name  = item.getDescription();
        // The amount string is parsed to a float before splitting, and each part is formatted back
        // with formatPlain.
        BigDecimal[] newValues = AmountSplitter.splitAmount(
                Float.parseFloat(item.getAmount()), numberToSplit);

        // As in archiveItem, the original stays in deletedItems flagged deleted.
        item.setDeleted(true);

        BillSplitSession.INSTANCE.deletedItems.add(
                items.remove(itemIndex));

        // increasing indexes keep proper order to new items
        for (int i = 0; i < newValues.length; i++) {
            items.add(itemIndex + i,
                      new BillItem(name, CurrencyFormatter.formatPlain(newValues[i].toString()))); 
        }

        itemAdapter.notifyDataSetChanged();

        BillSplitSession.INSTANCE.recomputeTotals();

        onBillChanged();
    }

    private void updateItem(int itemIndex, String newName, String newPrice) {
        items.get(itemIndex).setDescription(newName);
        items.get(itemIndex).setAmount(newPrice);

        itemAdapter.notifyDataSetChanged();
        BillSplitSession.INSTANCE.recomputeTotals();

        onBillChanged();
        items.get(itemIndex).incrementUpdates();
    }

    /**
     * Fades the row's price out and its edit tray in. The views are captured as finals, so the
     * listeners act on this row even after selectedView changes.
     */
    private void showEditTray(View v) {
        selectedView = v;

        final FontableTextView itemPrice = (FontableTextView) selectedView.findViewById(R.id.item_price);

        Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_out);

        if (animFadeOut != null) {
            animFadeOut.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    itemPrice.setVisibility(View.INVISIBLE);
                }
            });
        }

        itemPrice.startAnimation(animFadeOut);

        final LinearLayout editTray = (LinearLayout) selectedView.findViewById(R.id.edit_tray);

        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_in);

        if (animFadeIn != null) {
            animFadeIn.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    editTray.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    editTray.setVisibility(View.INVISIBLE);
                }
            });
        }

        editTray.startAnimation(animFadeIn);
    }

    /**
     * Reverses showEditTray on the current row, and does nothing when no tray is open.
     */
    private void hideEditTray() {
        if (isEditTrayShown()) {
            final FontableTextView itemPrice = (FontableTextView) selectedView.findViewById(R.id.item_price);

            Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    android.R.anim.fade_in);

            if (animFadeIn != null) {
                animFadeIn.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        itemPrice.setVisibility(View.VISIBLE);
                    }
                });
            }

            itemPrice.startAnimation(animFadeIn);

            final LinearLayout editTray = (LinearLayout) selectedView.findViewById(R.id.edit_tray);

            Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    android.R.anim.fade_out);

            if (animFadeOut != null) {
                animFadeOut.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        editTray.setVisibility(View.GONE);
                    }
                });
            }

            editTray.startAnimation(animFadeOut);

            // Cleared at once while the animations still run, because their listeners hold their
            // own view references.
            selectedView = null;
        }
    }

    private boolean isEditTrayShown() {
        return selectedView != null;
    }

    /**
     * Adds the current person to the item's owners or removes them, then refreshes the item's
     * summary and every item's settled flag.
     */
    private void togglePersonOnItem(int itemIndex) {
        BillItem item = items.get(itemIndex);

        if (currentPerson.appliesTo(item)) {
            item.removeOwner(currentPerson);
        } else {
            item.addOwner(currentPerson);
        }

        item.updateSummary();

        refreshPersonShares();

        if (!isOwner) updateSubtotal(true);
        onBillChanged();
    }

    /**
     * Queues the request that creates the bill. ShareCodeListener handles success and
     * RetryCreateBill handles errors.
     */
    private void createBill() {
        AnalyticsBuilder analytics = new AnalyticsBuilder(getApplicationContext());

        BillsplitJsonRequest createBillRequest = new BillsplitJsonRequest(
                ApiUrls.getBillSplitUrl(),
                analytics.buildInternalRequest(),
                new ShareCodeListener(),
                new RetryCreateBill());

        getRequestQueue().add(createBillRequest);
    }

    /**
     * Queues the preflight request with the user's data. Success continues in
     * RegisterUserListener, which then creates the bill.
     */
    private void registerUser() {
        AnalyticsBuilder analytics = new AnalyticsBuilder(getApplicationContext());

        BillsplitJsonRequest registerUserRequest = new BillsplitJsonRequest(
                ApiUrls.getPreflightUrl(),
                analytics.buildUserDataRequest(),
                new RegisterUserListener(),
                new RetryRegisterUser());

        getRequestQueue().add(registerUserRequest);
    }

    /**
     * Picks the first step of the share-code flow. When offline, or on a restored bill that
     * already has a current person, it gives up at once. Without a user id it registers first.
     * With one, it marks the code disabled when the bill is not pending and creates the bill only
     * if no bill id exists yet.
     */
    private void setupShareCode() {
        BillSplitSession s = BillSplitSession.INSTANCE;

        if ((!((TabApplication) getApplication()).isNetworkConnected())
                || (isBillRestored() && s.getCurrentPerson() != null)) {

            showShareCodeNotLoaded();

        } else {

            if (!s.hasUserId()) {

                // Unregistered users register first; RegisterUserListener.onSessionSaved then
                // calls createBill.
                registerUser();

            } else {

                if (!isBillPending()) showShareCodeDisabled();
                // With a bill id already present nothing is requested, and the code shown in
                // onCreate stays.
                if (!s.hasBillSplitId()) createBill();

            }
        }
    }

    /**
     * Sizes the "add person" button so that it lines up with the items of the person pager.
     */
    private void alignAddPersonButton() {
        FrameLayout addPersonButton = (FrameLayout) findViewById(R.id.add_person_button_frame);
        RelativeLayout.LayoutParams addPersonParams = (RelativeLayout.LayoutParams) addPersonButton.getLayoutParams();

        ViewPager pager = (ViewPager) findViewById(R.id.peoplelist);
        FrameLayout.LayoutParams pagerParams = (FrameLayout.LayoutParams) pager.getLayoutParams();

        int footerWidth = findViewById(R.id.footer).getWidth();
        int buttonWidth = addPersonButton.getWidth();
        int leftMargin = pagerParams.leftMargin;

        /* width of the person pager */
        int listWidth = pager.getWidth();

        TextView textView = new PersonListItemTextView(this);
        textView.measure(0, 0);

        /* space in the pager not taken by the item text */
        int textGap = (int) (listWidth - textView.getMeasuredWidth() * DisplayUtils.getDensity(getResources()));

        // The integer division rounds the space right of the margin down to whole pager widths.
        // For example, footer 1080, button 120, margin 40, pager 300 and textGap 100 give (1080 -
        // 160) / 300 = 3, then 3 * 300 = 900, so width = 1080 - (40 + 900) + 50 = 190. listWidth
        // must be nonzero, and this runs only from onGlobalLayout.
        addPersonParams.width = footerWidth - (leftMargin + (footerWidth - (buttonWidth + leftMargin)) / listWidth * listWidth) + textGap / 2;
        addPersonParams.rightMargin = 0;

        addPersonButton.setLayoutParams(addPersonParams);
    }

    private void showShareCode(String shareCode) {
        String text = getResources().getString(R.string.share_code, shareCode);

        quickReturnText.setText(text);
    }

    private void showShareCodeNotLoaded() {
        quickReturnText.setText(R.string.share_code_not_loaded);
        quickReturnText.setOnClickListener(null);
    }

    private void showShareCodeDisabled() {
        quickReturnText.setText(R.string.share_code_disabled);
    }

    private void showShareCodeDisabledDialog() {
        enqueueDialog(ConfirmDialogFragment.ofResources(
                R.string.dialog_share_code_disabled,
                R.string.dialog_share_code_disabled_message));
    }

    private void showShareCodeInfoDialog() {
        enqueueDialog(ConfirmDialogFragment.ofResources(
                R.string.dialog_share_code_info,
                R.string.dialog_share_code_info_message));
    }

    /**
     * Shows the current person's subtotal owing in the joiner footer, or a formatted zero when
     * there is no current person. The old text is compared with "$" stripped, so an unchanged
     * amount is neither rewritten nor re-animated.
     */
    private void updateSubtotal(boolean withAnim) {
        if (subtotalText != null) {
            Person userAsPerson = BillSplitSession.INSTANCE.getCurrentPerson();

            if (userAsPerson != null) {

                String currentSubtotal = subtotalText.getText().toString().replace("$", "");
                String newSubtotal = CurrencyFormatter.formatFloatPlain(
                        PayoutCalculator.getSubtotalOwing(userAsPerson));

                if (currentSubtotal.equals(newSubtotal)) return;

                subtotalText.setText(CurrencyFormatter.formatCurrency(newSubtotal));

                if (withAnim) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.scale_bounce);
                    subtotalText.startAnimation(anim);
                }

            } else {

                subtotalText.setText(CurrencyFormatter.formatCurrency("0"));

            }
        }
    }

    /**
     * Marks each item settled exactly when the current person's user id is among its owners. With
     * no people, it does nothing.
     */
    private void refreshPersonShares() {
        if (persons.size() == 0) return;

        for (BillItem item : items) {
            item.setSettled(item.hasOwner(currentPerson.getUserId()));
        }

        itemAdapter.notifyDataSetChanged();
    }

    private void addItem(String name, String price) {
        BillItem item = new BillItem(name, price);

        items.add(item);

        itemAdapter.notifyDataSetChanged();
        BillSplitSession.INSTANCE.recomputeTotals();

        onBillChanged();

        if (items.size() == 1) getTutorialManager().showNextTutorial();
    }

    /**
     * Inserts a person at the front of the pager and makes them current. A joiner's entry, or the
     * first person on an owner's bill, takes the session user id and saves the name as the
     * default. Later people an owner adds get ids from the pre-decremented adHocCounter, so a
     * counter at 0 yields -1 and is left at -1.
     */
    private void addPerson(String name) {
        PersonList people = persons;
        BillSplitSession s = BillSplitSession.INSTANCE;

        int id;

        if (!isOwner || persons.size() == 0) {
            id = s.userId;
            PrefsStore.INSTANCE.setDefaultPersonName(getApplicationContext(), name);
        } else {
            id = --s.adHocCounter;
        }

        Person newPerson = new Person(id, name);

        // Stored VenmoPrefs user data is attached only for a non-negative id while VenmoPrefs
        // reports a login.
        if (id >= 0 && VenmoPrefs.isLoggedIn(getApplicationContext())) {
            newPerson.setVenmoData(VenmoPrefs.getUser(getApplicationContext()));
        }

        people.add(0, newPerson);

        personPagerAdapter.notifyDataSetChanged();

        // Once there are more than three people every page stays alive, and the limit never drops
        // below 3.
        personPager.setOffscreenPageLimit(Math.max(personPagerAdapter.getCount(), 3));
        personPager.setCurrentItem(0);

        currentPerson = people.get(0);

        refreshPersonShares();

        personPagerAdapter.highlightSelected(personPager);

        if (items.size() > 0) {
            // The tutorial advances only when items exist and the added person is the user, that
            // is, a joiner or an owner's first person.
            if (!isOwner || persons.size() == 1) getTutorialManager().showNextTutorial();
        }

        resumeTracking();
    }

    @Override
    public void showDialog(BaseDialogFragment newFragment) {
        hideEditTray();
        super.showDialog(newFragment);
    }

    /**
     * Splits the item chosen through the tray, so selectedItemIndex must not change while the
     * dialog is open.
     */
    @Override
    public void divideConfirmed(int number) {
        splitItem(selectedItemIndex, number);
    }

    public void showLeaveBillDialog() {
        enqueueDialog(ConfirmDialogFragment.ofMessage(
                R.string.dialog_leave_bill,
                getResources().getString(
                        R.string.dialog_leave_bill_message)
                        + getSaveStatusMessage()));
    }

    public void showNoItemsDialog() {
        enqueueDialog(ConfirmDialogFragment.ofResources(
                R.string.dialog_no_items,
                R.string.dialog_no_items_message));
    }

    /**
     * There are three cases. With no tray open, this row's tray opens. If another row's tray is
     * open, it closes and this one opens. Pressing the same row again closes its tray and leaves
     * selectedItemIndex unchanged.
     */
    public void startEditingItem(View view, int itemIndex) {
        if (!isEditTrayShown()) {
            showEditTray(view);
            selectedItemIndex = itemIndex;
        } else if (itemIndex != selectedItemIndex) {
            hideEditTray();
            showEditTray(view);
            selectedItemIndex = itemIndex;
        } else {
            hideEditTray();
        }

    }

    @Override
    protected boolean isBackHandled() {
        showLeaveBillDialog();

        return true;
    }

    public void actionNavigateBack(View v) {
        showLeaveBillDialog();
    }

    /**
     * A confirmed dialog whose title is handled here triggers the matching action. Any other title
     * reaches only the superclass.
     */
    @Override
    public void onPositiveClick(int titleResId) { 
        super.onPositiveClick(titleResId);

        // titleResId is the title resource of the confirmed dialog, which identifies the action.
        switch (titleResId) {
            case R.string.dialog_delete_item:
                archiveItem(selectedItemIndex);
                break;
            case R.string.dialog_leave_bill:
                exitBill();
                break;
            case R.string.dialog_no_items:
                showAddItemDialog(null);
                break;
        }
    }

    /**
     * Owners need at least one item and then go to tax and tip as screen 2, with totals
     * recomputed. Joiners go straight to the totals screen as 3. The view argument is not read.
     */
    public void actionNavigateNext(View literallyAnything) {
        if (isOwner) {
            if (items.size() == 0) {
                showNoItemsDialog();
                return;
            }

            BillSplitSession.INSTANCE.recomputeTotals();
            BillSplitSession.INSTANCE.setCurrentScreen(2);

            openActivity(TaxTipActivity.class);
        } else {
            BillSplitSession.INSTANCE.setCurrentScreen(3);
            openActivity(TotalsActivity.class);
        }
    }

    @Override
    public void onAddItemConfirmed(String name, String inPrice) {
        String price = CurrencyFormatter.formatPlain(inPrice);
        addItem(name, price);
    }

    @Override
    public void onDataUpdated() {
        itemAdapter.notifyDataSetChanged();
        if (!isOwner) updateSubtotal(true);
    }

    @Override
    public void onEditItemConfirmed(String name, String price) {
        price = CurrencyFormatter.formatPlain(price);
        updateItem(selectedItemIndex, name, price);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill);

        itemsList = (ListView) findViewById(R.id.itemslist);
        quickReturnText = (FontableTextView) findViewById(R.id.quickreturn_message);

        personPager = (PersonListPager) findViewById(R.id.peoplelist);
        footer = (RelativeLayout) findViewById(R.id.footer);
        subtotalText = (TextView) findViewById(R.id.footer_personal_subtotal_amount);
        BillSplitSession s = BillSplitSession.INSTANCE;

        isOwner = s.isOwner();

        setNavBarLabels(R.string.nav_bill_back, isOwner
                                ? R.string.nav_bill_next_owner
                                : R.string.nav_bill_next_joiner);

        items = s.items;
        itemAdapter = new BillItemAdapter(this, R.layout.bill_item);
        itemsList.setAdapter(itemAdapter);
        itemsList.setOnItemClickListener(this);
        itemsList.setOnItemLongClickListener(this);

        // Scroll events go through a ScrollForwarder both to the owner's quick-return bar and to
        // this activity, whose scroll-state handler closes the edit tray.
        ScrollForwarder scrollForwarder = new ScrollForwarder();

        if (isOwner) {
            // The quick-return view must itself implement AbsListView.OnScrollListener for this
            // cast to succeed.
            scrollForwarder.addListener((AbsListView.OnScrollListener) findViewById(R.id.quickreturn));
            // An empty shareId means no code has arrived yet, so the bar keeps its layout text
            // until setupShareCode or ShareCodeListener changes it.
            if (!s.shareId.equals(""))
                showShareCode(s.shareId);
        } else {
            findViewById(R.id.quickreturn).setVisibility(View.GONE);
        }

        scrollForwarder.addListener(this);
        itemsList.setOnScrollListener(scrollForwarder);

        itemsList.setOverscrollFooter(getResources().getDrawable(R.color.transparent));

        persons = s.people;
        personPagerAdapter = new PersonPagerAdapter(persons, true);

        personPager.setOffscreenPageLimit(Math.max(personPagerAdapter.getCount(), 1));
        personPager.setAdapter(personPagerAdapter);
        personPager.setOnPageChangeListener(new PagerRedrawListener(
                (PersonListPagerContainer) findViewById(R.id.pager_container)) {
            @Override
            public void onPageSelected(int position) {
                // Swiping to a page makes that person current and re-marks the settled items for
                // them.
                currentPerson = persons.get(position);
                refreshPersonShares();
                personPagerAdapter.highlightSelected(personPager);
            }
        });

        for (BillItem item : items) {
            item.updateSummary();
        }

        // currentPerson still holds its placeholder here; onStart assigns it from the list after
        // onCreate returns.
        if (persons.size() > 0 && personPager.getCurrentItem() == 0) refreshPersonShares();
        if (isOwner) setupShareCode();

        RelativeLayout footerJoiner = (RelativeLayout) findViewById(R.id.footer_joiner);
        if (isOwner) {
            footerJoiner.setVisibility(View.GONE);
            // Owners align the add-person button after the first layout pass, when widths are
            // known. onGlobalLayout removes the listener, so this runs once.
            footer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            footer.setVisibility(View.GONE);
            updateSubtotal(false);
        }

        getTutorialManager().inflateOverlay();

        // A user who is not yet among the people is asked for a name straight away.
        if (!persons.hasPersonId(BillSplitSession.INSTANCE.userId)) showAddPersonDialog(null);

        final View main = findViewById(R.id.main_layout);
        main.setBackgroundColor(getResources().getColor(R.color.background_default));
    }

    @Override
    public void onGlobalLayout() {
        alignAddPersonButton();

        footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
        // A tap first closes an open tray. Ownership is toggled only when no tray is open and
        // there is at least one person.
        if (isEditTrayShown()) {
            hideEditTray();
        } else if (persons.size() > 0) {
            togglePersonOnItem(itemIndex);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
        if (isOwner) startEditingItem(view, itemIndex);
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        hideEditTray();
    }

    @Override
    public void onPause() {
        // The tray is left as it is while the tutorial overlay is showing.
        if (!getTutorialManager().isShowing())
            hideEditTray();

        BillSplitSession.INSTANCE.save(getApplicationContext());

        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (persons.hasPersonId(BillSplitSession.INSTANCE.userId)) resumeTracking();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (persons.hasPersonId(BillSplitSession.INSTANCE.userId)
                && items.size() > 0)
            getTutorialManager().showNextTutorial();
    }

    @Override
    public void onStart() {
        super.onStart();

        BillSplitSession s = BillSplitSession.INSTANCE;

        // Rebinds to the session's lists on every start, replacing the references kept from
        // onCreate or an earlier start.
        items = s.items;
        persons = s.people;

        if (isOwner) s.recomputeTotals();

        personPagerAdapter.setPeople(persons);
        personPagerAdapter.notifyDataSetChanged();
        itemAdapter.reloadBills();
        itemAdapter.notifyDataSetChanged();

        if (persons.size() > 0) {
            if (isOwner) {
                // Owners keep the person at the pager's position. Joiners use their own entry, or
                // fall back to the first person.
                currentPerson = persons.get(personPager.getCurrentItem());
            } else {
                Person pp = persons.findById(s.userId);
                currentPerson = pp != null
                        ? pp
                        : persons.get(0);
            }

            refreshPersonShares();
        }

        if (isOwner) {
            s.syncPending = true;
        }

        s.setCurrentScreen(1);

        if (!isOwner) {
            updateSubtotal(false);
        }
    }

    @Override
    public void onAddPersonConfirmed(String name) {
        addPerson(name);
    }

    public void showAddItemDialog(View view) {
        enqueueDialog(EditDialogFragment.newInstance(R.string.dialog_add_item));
    }

    /**
     * The first person, or a joiner's own entry, gets a dialog that is pre-filled with the saved
     * default name, cannot be cancelled and persists. An owner adding more people gets a plain
     * dialog.
     */
    public void showAddPersonDialog(View view) {
        EditDialogFragment dialog;
        if (persons.size() == 0 || !BillSplitSession.INSTANCE.isOwner()) {
            dialog = EditDialogFragment.newInstanceWithFormer(
                R.string.dialog_add_person, "",
                PrefsStore.INSTANCE.getDefaultPersonName(getApplicationContext()));

            dialog.setCancelable(false);
            dialog.setShouldPersist(true);
        } else {
            dialog = EditDialogFragment.newInstance(R.string.dialog_add_person);
        }

        enqueueDialog(dialog);
    }

    public void showDeleteItemDialog(View view) {
        enqueueDialog(ConfirmDialogFragment.ofResources(
                R.string.dialog_delete_item,
                R.string.dialog_delete_item_message));
    }

    public void showDivideItemDialog(View view) {
        enqueueDialog(EditDialogFragment.newInstanceWithAmount(
                R.string.dialog_divide_item,
                items.get(selectedItemIndex).getAmount()));
    }

    public void showEditItemDialog(View view) {
        enqueueDialog(EditDialogFragment.newInstanceWithFormer(
                R.string.dialog_edit_item,
                items.get(selectedItemIndex).getDescription(),
                items.get(selectedItemIndex).getAmount()));
    }

    public void showShareCodeDialog(View view) {
        if (isBillPending()) showShareCodeInfoDialog();
        else showShareCodeDisabledDialog();
    }
}
