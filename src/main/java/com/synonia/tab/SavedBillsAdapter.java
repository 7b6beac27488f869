/*
 * Lists saved share records followed by one footer row, reading from its own RecentShareList
 * rather than ArrayAdapter storage. Each record row shows a title based on whether the record
 * reports isOwner(), a relative time or a date label depending on isRecent, and a subtitle picked
 * from the same two flags. Text colors are set on every bind because rows are recycled.
 */
package com.synonia.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synonia.tab.ui.CurrencyFormatter;

public class SavedBillsAdapter extends ArrayAdapter<ShareRecord> {

    private Context context;
    private int layoutId;
    private RecentShareList bills;
    private int defaultTextColor;
    private int darkTextColor;

    public SavedBillsAdapter(Context context, int layoutResourceId, RecentShareList bills) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.bills = bills;
        darkTextColor = context.getResources().getColor(R.color.text_dark);
        defaultTextColor = context.getResources().getColor(R.color.text_default);
    }

    @Override
    public ShareRecord getItem(int position) {
        // The footer position has no record behind it, so it yields null.
        if (position < bills.size())
            return bills.get(position);
        else
            return null;
    }

    @Override
    public int getCount() {
        // The extra position is the footer, so an empty list still shows one row.
        return bills.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer: with 3 records, positions 0 to 2 are type 0 and
        // position 3 is type 1.
        if (position != getCount() - 1)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        ViewHolder viewHolder = null;

        if (getItemViewType(position) == 0) {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.row = (RelativeLayout) row.findViewById(R.id.row_bg);
                viewHolder.titleView = (TextView) row.findViewById(R.id.bill_title);
                viewHolder.dateView = (TextView) row.findViewById(R.id.bill_date);
                viewHolder.subtitleView = (TextView) row.findViewById(R.id.bill_subtitle);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            ShareRecord record = bills.get(position);

            if (record != null) {
                // Recent owner rows say reenter and recent non-owner rows say rejoin. Older owner
                // rows offer the summary, and older non-owner rows show the formatted amount
                // owing.
                boolean showTimeAgo = record.isRecent(context);
                boolean isOwner = record.isOwner();

                // --- Bill title (row 1)
                int billTitleResId = R.string.saved_bill_title_joiner;
                if (isOwner)
                    billTitleResId = R.string.saved_bill_title_owner;
                viewHolder.titleView.setText(billTitleResId);

                // --- Bill date (row 2)
                if (showTimeAgo)
                    viewHolder.dateView.setText(record.getTimeAgo());
                else
                    viewHolder.dateView.setText(record.getDateLabel());

                // --- Bill subtitle (row 3)
                String billSubtitle = "";
                if (showTimeAgo) {
                    if (isOwner)
                        billSubtitle = context.getString(R.string.saved_bill_reenter);
                    else
                        billSubtitle = context.getString(R.string.saved_bill_rejoin);
                } else {
                    if (isOwner) {
                        billSubtitle = context.getString(R.string.saved_bill_view_summary);
                    } else {
                        String amount = CurrencyFormatter.formatCurrency(record.getAmountOwing());
                        billSubtitle = context.getString(R.string.saved_bill_amount, amount);
                    }
                }
                viewHolder.subtitleView.setText(billSubtitle);

                // --- Bill text color (dark for recent or owner records)
                int textColor = (showTimeAgo || isOwner) ? darkTextColor : defaultTextColor;
                viewHolder.titleView.setTextColor(textColor);
                viewHolder.dateView.setTextColor(textColor);
                viewHolder.subtitleView.setTextColor(textColor);
            }

        } else if (getItemViewType(position) == 1) {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The footer always uses its own layout, not the layout id passed to the
                // constructor.
                row = inflater.inflate(R.layout.saved_bills_footer_item, parent, false);
            }
        }

        return row;
    }

    /**
     * Created once for each inflated record row and kept in the row tag.
     */
    static class ViewHolder {
        RelativeLayout row;
        TextView titleView;
        TextView dateView;
        TextView subtitleView;
    }
}
