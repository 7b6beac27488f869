/*
 * Lists each person in the shared session except the payer as a possible recipient, and tracks one
 * chosen payment method and one selected row. Every refresh goes through notifyDataSetChanged.
 * That rebuilds the list from the session, finds the selected person again by user id, and then
 * tells the PaymentListener whether paying is possible. Rows show a Venmo username under method 0,
 * a payment description on the selected row, and inactive styling for people without state.
 */
package com.synonia.tab.payments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synonia.tab.R;
import com.synonia.tab.ThemedArrayAdapter;
import com.synonia.tab.Payment;
import com.synonia.tab.Person;
import com.synonia.tab.PersonList;
import com.synonia.tab.BillSplitSession;
import com.synonia.tab.allocation.PayoutCalculator;

public class PaymentRecipientAdapter extends ThemedArrayAdapter<Person> {
    /**
     * selectedIndex holds positions in this list, which is replaced on each refresh.
     */
    private PersonList items = new PersonList();
    private PaymentListener listener;
    private Context context;

    /**
     * -1 means no method; 0, 1 and 2 match the method ids the activity uses.
     */
    private int paymentMethod = -1;

    private int selectedIndex = -1;
    /**
     * The last selectedIndex reported to the listener. It starts at -1, so the first report comes
     * only once something is selected.
     */
    private int lastNotifiedIndex = -1;
    private int payerId = -1;

    public PaymentRecipientAdapter(Context context, PaymentListener listener, int payerId) {
        super(context, R.layout.payment_recipient_item);

        this.context = context;
        this.listener = listener;
        this.payerId = payerId;

        loadRecipients();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Person getItem(int position) {
        return items.get(position);
    }

    static class ViewHolder {
        View rootView;
        TextView nameView;
        TextView commentView;
    }

    private boolean isSelected(int position) {
        return position == selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are inflated once and reused with their ViewHolder, so binding must reset every
        // field it can set.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.payment_recipient_item, parent, false);
            holder = new ViewHolder();
            holder.rootView = convertView;
            holder.nameView = ((TextView) convertView.findViewById(R.id.name));
            holder.commentView = ((TextView) convertView.findViewById(R.id.comment));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Person recipient = items.get(position);
        if (recipient != null) {
            bindView(holder, recipient, position);
        }

        return convertView;
    }

    private void bindView(ViewHolder holder, Person person, int position) {
        String name;
        // People without state are labelled inactive and never show a Venmo username.
        if (person.hasState()) {
            name = getRecipientLabel(person, paymentMethod);
        } else {
            name = context.getString(R.string.payment_recipient_name_inactive, person.getName());
        }

        holder.nameView.setText(name);

        String comment = "";
        // Only the selected row shows the description; other rows get an empty comment, so a
        // reused view loses its old one.
        if (isSelected(position)) {
            comment = describePayment(person);
        }
        holder.commentView.setText(comment);

        bindBackground(holder, person, position);
    }

    private String describePayment(Person recipient) {
        BillSplitSession session = BillSplitSession.INSTANCE;
        Person payer = session.people.findById(payerId);
        String payout = PayoutCalculator.getGrandTotalOwing(payer).toString();

        // Id 0 is used because this Payment only renders a summary and is never recorded, so the
        // session counter is left unchanged.
        Payment payment = new Payment(
                0, payout, payer.getUserId(), recipient.getUserId(), getPaymentMethod());

        return context.getString(R.string.payment_description, payer.getName(),
                payment.getPayerSummary(context.getResources()));
    }

    private String getRecipientLabel(Person recipient, int method) {
        // Under method 0, a recipient with a Venmo account reads as "name (username)"; any other
        // method shows the plain name.
        String baseName = recipient.getName();
        String label = baseName;
        // Venmo
        if (method == 0 && recipient.hasVenmoAccount()) {
            label += " (" + recipient.getVenmoData().getUsername() + ")";
        }

        return label;
    }

    private void bindBackground(ViewHolder holder, Person person, int position) {
        // Defaults are applied first because recycled rows may still carry the selected colors.
        holder.rootView.setBackgroundColor(backgroundColor);
        applyTextColor(holder.rootView, textColor);

        if (!person.hasState()) {
            applyTextColor(holder.rootView, inactiveColor);
        } else if (isSelected(position)) {
            // The selected active row uses the theme's error color as its highlight, with white
            // text.
            holder.rootView.setBackgroundColor(errorColor);
            applyTextColor(holder.rootView, whiteColor);
        }
    }

    // Returns the selected payment method
    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int method) {
        // A new method clears the selection and rebuilds the list, since the method decides who is
        // listed. Setting the same method does nothing.
        if (method != paymentMethod) {
            paymentMethod = method;
            selectedIndex = -1;
            notifyDataSetChanged();
        }
    }

    // Returns the currently selected Person in the list
    // Otherwise returns null
    public Person getSelectedRecipient() {
        Person recipient = null;

        if (selectedIndex > -1) {
            recipient = items.get(selectedIndex);
        }

        return recipient;
    }

    public void setSelectedRecipient(int index) {
        // Nothing can be selected while no method is chosen. Choosing a missing or inactive person
        // keeps the previous selection. The list is refreshed in every case.
        if (index == -1 || paymentMethod == -1) {
            selectedIndex = -1;
        } else {
            Person selected = items.get(index);
            if (selected != null && selected.hasState()) {
                selectedIndex = index;
            }
        }

        notifyDataSetChanged();
    }

    private void loadRecipients() {
        PersonList filteredList = new PersonList();

        // The filter reads paymentMethod, so the list changes with the method; at -1, temporary
        // people are still listed.
        for (Person person : BillSplitSession.INSTANCE.people) {
            if (person.getUserId() == payerId) {
                continue;
            }
            // temporary people cannot be paid over Venmo or Square Cash
            if (person.isTemporary() && (paymentMethod == 0 || paymentMethod == 2)) {
                continue;
            }

            filteredList.add(person);
        }

        items = filteredList;
    }

    @Override
    public void notifyDataSetChanged() {
        // The selection follows its person into the rebuilt list, and goes with a person who left.
        Person selectedBefore = getSelectedRecipient();
        loadRecipients();
        selectedIndex = selectedBefore == null ? -1 : items.indexOfId(selectedBefore.getUserId());

        if (listener != null) {
            listener.setEmptyMessageVisible(getCount() < 1);
        }

        Person selectedRecipient = getSelectedRecipient();
        // A selected person who has lost their state is deselected before the listener is told.
        if (selectedRecipient != null && !selectedRecipient.hasState()) {
            selectedIndex = -1;
        }

        notifyListenerOfSelection();
        super.notifyDataSetChanged();
    }

    private void notifyListenerOfSelection() {
        // The listener is told only when the index changes, as it also does when a reload moves
        // the selected person or drops them.
        if (listener != null && lastNotifiedIndex != selectedIndex) {
            if (getSelectedRecipient() != null) {
                listener.onPayReady();
            } else {
                listener.onPayBlocked();
            }

            lastNotifiedIndex = selectedIndex;
        }
    }

    /**
     * The activity implements this. onPayReady and onPayBlocked follow the selection, and
     * setEmptyMessageVisible follows whether any recipient is listed.
     */
    public interface PaymentListener {
        void onPayReady();

        void setEmptyMessageVisible(boolean isVisible);

        void onPayBlocked();
    }

}
