/*
 * Lets the user review and edit the subtotal, included tip, discounts and tax held in
 * BillSplitSession, and adjust a user tip percent. Rows are the children of tax_tip_items except
 * the last two, each keyed by its view id's resource entry name; populateTaxTipRows writes session
 * values into them, and refreshTotals reads the shown text back to sum the grand total. Tapping an
 * editable row records editingKey and opens the edit dialog; onTaxTipValueEntered writes the value
 * to the session and redraws the rows and total. Next leads to TotalsActivity only when the shown
 * grand total is above zero.
 */
package com.synonia.tab;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synonia.tab.ui.CurrencyFormatter;

import java.util.HashMap;
import java.util.Map;

public class TaxTipActivity extends BaseBillActivity implements EditDialogFragment.OnAmountSetListener {

	private TextView tipPercentView;
	private LinearLayout taxTipItemsLayout;
	/**
	 * Keyed by resource entry name; populateTaxTipRows refills it on every call.
	 */
	private Map<String, TipRow> rowsByKey = new HashMap<>();
	/**
	 * Set by showEditTaxTipDialog and read by onTaxTipValueEntered, so a value can only be entered
	 * after a row was tapped.
	 */
	private String editingKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tax_tip);
		setNavBarLabels(R.string.nav_taxtip_back, R.string.nav_taxtip_next);

		taxTipItemsLayout = findViewById(R.id.tax_tip_items);
		tipPercentView = findViewById(R.id.tip_percent);
		RelativeLayout totalLayout = findViewById(R.id.grand_total);
		((TextView) totalLayout.getChildAt(0)).setText(R.string.grand_total);

		// The last two children are skipped here, as in the other two row loops.
		for (int i = 0; i < taxTipItemsLayout.getChildCount() - 2; i++) {
			RelativeLayout rowLayout = (RelativeLayout) taxTipItemsLayout.getChildAt(i);
			String rowKey =  getResources().getResourceEntryName(rowLayout.getId());

			// Only these three rows are editable; subtotal and user_tip get no listeners.
			if (rowKey.equals("discounts") || rowKey.equals("tax") || rowKey.equals("included_tip")) {
				rowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showEditTaxTipDialog(view);
					}
				});
				rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						showEditTaxTipDialog(view);
						return true;
					}
				});
			}
		}

		// Rows must be filled before refreshTotals reads their text to build the sum.
		updateTipLabels();
		populateTaxTipRows();
		refreshTotals();

		getTutorialManager().inflateOverlay();

		View layout = findViewById(R.id.main_layout);
		layout.setBackgroundColor(getResources().getColor(R.color.background_default));
	}


	@Override
	public void onPause() {
		// Saves edited totals whenever the screen leaves the foreground.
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
	}

	/**
	 * Label, amount and edit dialog resource for one row in taxTipItems.
	 */
	private class TipRow {
		public int labelResId;
		public String amount;
		/**
		 * Zero for rows that are never edited.
		 */
		public int hintResId;

		public TipRow(int labelResId, String amount, int hintResId) {
			this.labelResId = labelResId;
			this.amount = amount;
			this.hintResId = hintResId;
		}
	}

	/**
	 * If the total is greater than 0, the total can be submitted to the server.
	 * @return Whether the total is greater than 0
	 */
	private boolean hasGrandTotal() {
		RelativeLayout totalLayout = findViewById(R.id.grand_total);
		TextView totalText = (TextView)(totalLayout.getChildAt(1));
		// Parses the shown text, so "$12.50" gives 12.5 and passes, while "$0.00" fails.
		float grandTotal = Float.parseFloat(totalText.getText().toString().replace("$", ""));
		return grandTotal > 0;
	}

	// ---- Actions ---- //

	public void actionNavigateBack(View v) {
		finish();
	}

	public void actionNavigateNext(View v) {
		if(hasGrandTotal())
			openActivity(TotalsActivity.class);

		else
			showInvalidTotalDialog();
	}

	/**
	 * Writes the percent to the session, then redraws the tip labels and the total.
	 */
	private void applyTipPercent(int percent) {
		BillSplitSession.INSTANCE.totals.setUserTipPercent(percent);
		updateTipLabels();
		refreshTotals();
	}

	public void decrementUserTip(View v) {
		// Reads the percent from the label, so "15%" becomes 14; it never goes below 0.
		int current = Integer.parseInt(tipPercentView.getText().toString().replace("%", ""));
		if (current > 0) {
			applyTipPercent(current - 1);
		}
	}

	public void incrementUserTip(View v) {
		int current = Integer.parseInt(tipPercentView.getText().toString().replace("%", ""));
		// The upper bound is 99.
		if (current < 99) {
			applyTipPercent(current + 1);
		}
	}

	/**
	 * Updates the grand total in the UI from the rows shown.
	 */
	private void refreshTotals() {
		RelativeLayout userTipLayout = findViewById(R.id.user_tip);
		((TextView)(userTipLayout.getChildAt(0))).setText(R.string.user_tip);
		float grandTotal = 0f;

		for (int i = 0; i < taxTipItemsLayout.getChildCount() - 2; i++) {
			RelativeLayout rowLayout = (RelativeLayout) taxTipItemsLayout.getChildAt(i);
			String rowKey =  getResources().getResourceEntryName(rowLayout.getId());

			TextView rowText = (TextView)(rowLayout.getChildAt(1));
			String rowValueStr = rowText.getText().toString().replace("$", "");

			// has the format xxx.xx
			if (rowValueStr.contains(".")) {
				float rowValueFloat = Float.parseFloat(rowValueStr);
				grandTotal += rowValueFloat;
				if (rowKey.equals("included_tip")) {
					((TextView)(userTipLayout.getChildAt(0))).setText(R.string.additional_tip);
				}
			}
		}

		RelativeLayout totalLayout = findViewById(R.id.grand_total);
		TextView totalText = (TextView)(totalLayout.getChildAt(1));
		totalText.setText(CurrencyFormatter.formatCurrency(String.valueOf(grandTotal)));

		onBillChanged();
	}

	/**
	 * Sets data from BillSplitSession.
	 */
	private void populateTaxTipRows() {
		// Subtotal and user_tip get hint 0, matching their lack of edit listeners.
		rowsByKey.put("subtotal", new TipRow(R.string.subtotal, BillSplitSession.INSTANCE.totals.getSubtotal(), 0));
		rowsByKey.put("included_tip", new TipRow(R.string.included_tip, BillSplitSession.INSTANCE.totals.getIncludedTip(), R.string.dialog_edit_included_tip));
		rowsByKey.put("user_tip", new TipRow(R.string.user_tip, BillSplitSession.INSTANCE.totals.getUserTip(), 0));
		rowsByKey.put("discounts", new TipRow(R.string.discounts, BillSplitSession.INSTANCE.totals.getDiscounts(), R.string.dialog_edit_discounts));
		rowsByKey.put("tax", new TipRow(R.string.tax, BillSplitSession.INSTANCE.totals.getTax(), R.string.dialog_edit_tax));

		for (int i = 0; i < taxTipItemsLayout.getChildCount() - 2; i++) {
			RelativeLayout rowLayout = (RelativeLayout) taxTipItemsLayout.getChildAt(i);
			String rowKey =  getResources().getResourceEntryName(rowLayout.getId());

			TextView rowLabel = (TextView)(rowLayout.getChildAt(0));
			TextView rowText = (TextView)(rowLayout.getChildAt(1));

			rowLabel.setText(rowsByKey.get(rowKey).labelResId);

			// A zero amount shows a greyed "+ Add"; user_tip is left alone because updateTipLabels
			// fills its text.
			if (Float.parseFloat(rowsByKey.get(rowKey).amount) != 0) {
				String rowValue = CurrencyFormatter.formatCurrency(rowsByKey.get(rowKey).amount);
				// Discounts are shown negative, so refreshTotals subtracts them.
				if (rowKey.equals("discounts")) {
					rowText.setText("-" + rowValue);
				} else {
					rowText.setText(rowValue);
				}

				rowLabel.setTextColor(getResources().getColor(R.color.text_default));
				rowText.setTextColor(getResources().getColor(R.color.text_default));
			} else {
				if (!rowKey.equals("user_tip")) {
					rowText.setText("+ Add");
					rowLabel.setTextColor(getResources().getColor(R.color.item_inactive));
					rowText.setTextColor(getResources().getColor(R.color.item_inactive));
				}
			}
		}
	}

	private void updateTipLabels() {
		tipPercentView.setText(BillSplitSession.INSTANCE.totals.getUserTipPercentText());
		RelativeLayout userTipLayout = findViewById(R.id.user_tip);
		((TextView)(userTipLayout.getChildAt(1))).setText(BillSplitSession.INSTANCE.totals.getUserTipFormatted());
	}

	//---- Dialog Fragment ----//

	@Override
	public void onTaxTipValueEntered(String value) {
		// The "$" is stripped before storing; a key with no branch still redraws below.
		if (editingKey.equals("discounts")) {
			BillSplitSession.INSTANCE.totals.setDiscounts(value.replace("$", ""));
		} else if (editingKey.equals("tax")) {
			BillSplitSession.INSTANCE.totals.setTax(value.replace("$", ""));
		}  else if (editingKey.equals("included_tip")) {
			BillSplitSession.INSTANCE.totals.setIncludedTip(value.replace("$", ""));
			// Re-applies the current percent after the included tip changes, which redraws the tip
			// labels and total.
			applyTipPercent(BillSplitSession.INSTANCE.totals.getUserTipPercent());
		}
		// Rows are rebuilt from the session before the total is summed from them.
		populateTaxTipRows();
		refreshTotals();
	}

	public void showInvalidTotalDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(
				R.string.dialog_invalid_grand_total, R.string.dialog_invalid_grand_total_message));
	}

	public void showEditTaxTipDialog(View view) {
		// The tapped row's entry name selects the TipRow whose hint and plain-formatted amount
		// prefill the dialog.
		editingKey = getResources().getResourceEntryName(view.getId());
		String text = rowsByKey.get(editingKey).amount;
		text = CurrencyFormatter.formatPlain(text);
		enqueueDialog(EditDialogFragment.newInstanceWithFormer(rowsByKey.get(editingKey).hintResId, "", text));
	}
}
