/*
 * Supplies the bill items of the shared session to a list view, reading from
 * BillSplitSession.INSTANCE.items instead of ArrayAdapter's own storage. When the session reports
 * isOwner(), one extra add-item row follows the items and the first row uses a spacer layout,
 * which makes four view types. Otherwise every row is a plain item row. Item rows cache their
 * child views in a ViewHolder kept in the row tag. styleRow repaints colors and icons on every
 * bind so that recycled rows drop earlier styling. The adapter holds a reference to the session
 * list, so reloadBills is needed after the session replaces that list.
 */
package com.synonia.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class BillItemAdapter extends ArrayAdapter<BillItem> {
    private Context context;
    /**
     * Shares the session's list object: additions to that list show up on the next refresh, but a
     * new list object does not show until reloadBills is called.
     */
    private BillList bills;

    // --- Enabled styling

    private final int backgroundColor;
    private final int textColor;
    private final Drawable divideDrawable;
    private final Drawable editDrawable;
    private final Drawable discardDrawable;

    // --- Settled styling

    private final int whiteColor;
    private final int redColor;
    private final int smokeWhiteColor;
    private final int smokeRedColor;
    private final Drawable divideWhiteDrawable;
    private final Drawable editWhiteDrawable;
    private final Drawable discardWhiteDrawable;

    public BillItemAdapter(Context context, int resource) {
        super(context, resource);

        // Every color and drawable is loaded once here so that binding a row only swaps
        // references.
        bills = BillSplitSession.INSTANCE.items;
        this.context = context;

        // --- Colors
        backgroundColor = context.getResources().getColor(R.color.background_default);
        textColor = context.getResources().getColor(R.color.text_default);
        redColor = context.getResources().getColor(R.color.billsplit_red);
        whiteColor = context.getResources().getColor(R.color.white);
        smokeWhiteColor = context.getResources().getColor(R.color.smoke_white);
        smokeRedColor = context.getResources().getColor(R.color.smoke_billsplit_red);

        // --- Images
        divideDrawable = context.getResources().getDrawable(R.drawable.content_divide);
        editDrawable = context.getResources().getDrawable(R.drawable.content_edit);
        discardDrawable = context.getResources().getDrawable(R.drawable.content_discard);

        editWhiteDrawable = context.getResources().getDrawable(R.drawable.content_edit_white);
        divideWhiteDrawable = context.getResources().getDrawable(R.drawable.content_divide_white);
        discardWhiteDrawable = context.getResources().getDrawable(R.drawable.content_discard_white);
    }

    @Override
    public BillItem getItem(int position) {
        return bills.get(position);
    }

    /**
     * Matches by item id rather than object identity, and returns -1 when no item has that id.
     */
    @Override
    public int getPosition(BillItem item) {
        for (int i = 0; i < bills.size(); i++) {
            if (bills.get(i).getItemId() == item.getItemId()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever items above a row are removed.
        return position;
    }

    public void reloadBills() {
        bills = BillSplitSession.INSTANCE.items;
    }

    @Override
    public int getCount() {
        int count = bills.size();
        // The extra owner row has no BillItem behind it. getView only calls bills.get for item-row
        // types, which keeps it from indexing past the end of the list.
        int emptyItemRows = (BillSplitSession.INSTANCE.isOwner()) ? 1 : 0;
        return count + emptyItemRows;
    }

    // --- 0 bill item, 1 first bill item (with spacer), 2 add item row, 3 add item row (with spacer)
    @Override
    public int getItemViewType(int position) {
        // For example, an owner with 3 items has a count of 4: position 0 is type 1, positions 1
        // and 2 are type 0, and position 3 is type 2. With no items the count is 1, and position 0
        // is type 3. For a non-owner, every row is type 0.
        if (!BillSplitSession.INSTANCE.isOwner())
            return 0;

        if (position == 0)
            return (getCount() == 1) ? 3 : 1;
        if (position == getCount() - 1)
            return 2;
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return for the current mode, so that recycled
        // views are only handed back to rows of the same type.
        return (BillSplitSession.INSTANCE.isOwner()) ? 4 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // Types 0 and 1 share the ViewHolder path because both layouts supply the same view ids.
        // The list recycles views only within one type, so the layout chosen at inflate time stays
        // correct for convertView.
        if (getItemViewType(position) == 0 || getItemViewType(position) == 1) {
            ViewHolder viewHolder = null;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate((getItemViewType(position) == 0) ? R.layout.bill_item : R.layout.bill_item_spacer, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.row = (RelativeLayout) row.findViewById(R.id.row_bg);
                viewHolder.name = (TextView) row.findViewById(R.id.item_name);
                viewHolder.price = (TextView) row.findViewById(R.id.item_price);
                viewHolder.owners = (TextView) row.findViewById(R.id.item_owners);
                viewHolder.editTray = (LinearLayout) row.findViewById(R.id.edit_tray);
                viewHolder.divideButton = (ImageView) row.findViewById(R.id.divide_button);
                viewHolder.editButton = (ImageView) row.findViewById(R.id.edit_button);
                viewHolder.deleteButton = (ImageView) row.findViewById(R.id.delete_button);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            BillItem bill = bills.get(position);
            // Refreshes the item's summary before it is read, so the owners line reflects the
            // current shares.
            bill.updateSummary();

            viewHolder.name.setText(bill.getDescription());

            // Adds a dollar sign only when the amount lacks one: "12.50" shows as "$12.50", while
            // "$12.50" is left as it is.
            String dollarPrefix = bill.getAmount().contains("$") ? "" : "$";
            viewHolder.price.setText(dollarPrefix + bill.getAmount());

            viewHolder.owners.setText(bill.getSummary());

            // Without an owner or a current person, the row is not restyled and keeps the colors
            // it already has.
            if (BillSplitSession.INSTANCE.isOwner() || BillSplitSession.INSTANCE.getCurrentPerson() != null) {
                styleRow(viewHolder, position);
            }
        } else {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate((getItemViewType(position) == 2) ? R.layout.bill_add_item : R.layout.bill_add_item_spacer, parent, false);
            }
        }

        return row;
    }

    private void styleRow(ViewHolder viewHolder, int position) {
        // The default look is applied first so that a recycled row that was settled returns to
        // normal before the settled check runs.
        viewHolder.row.setBackgroundColor(backgroundColor);
        setTextColorRecursive(viewHolder.row, textColor);

        viewHolder.editTray.setBackgroundColor(smokeWhiteColor);
        viewHolder.divideButton.setImageDrawable(divideDrawable);
        viewHolder.editButton.setImageDrawable(editDrawable);
        viewHolder.deleteButton.setImageDrawable(discardDrawable);

        if (getItem(position) != null && getItem(position).isSettled()) {
            viewHolder.row.setBackgroundColor(redColor);
            setTextColorRecursive(viewHolder.row, whiteColor);

            viewHolder.editTray.setBackgroundColor(smokeRedColor);
            viewHolder.divideButton.setImageDrawable(divideWhiteDrawable);
            viewHolder.editButton.setImageDrawable(editWhiteDrawable);
            viewHolder.deleteButton.setImageDrawable(discardWhiteDrawable);
        }
    }

    /**
     * Assumes v is a ViewGroup. It only descends into RelativeLayout and ViewSwitcher children, so
     * TextViews nested in any other container keep their color.
     */
    private void setTextColorRecursive(View v, int textColor) {
        ViewGroup viewGroup = (ViewGroup) v;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                ((TextView) viewGroup.getChildAt(i)).setTextColor(textColor);
            } else if (viewGroup.getChildAt(i) instanceof RelativeLayout || viewGroup.getChildAt(i) instanceof ViewSwitcher) {
                setTextColorRecursive(viewGroup.getChildAt(i), textColor);
            }
        }
    }

    /**
     * One instance is created for each inflated item row and stored as the row's tag.
     */
    static class ViewHolder {
        RelativeLayout row;
        TextView name;
        TextView price;
        TextView owners;
        LinearLayout editTray;
        ImageView divideButton;
        ImageView editButton;
        ImageView deleteButton;
    }
}
