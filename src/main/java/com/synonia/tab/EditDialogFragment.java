/*
 * Builds a single-line input dialog whose layout and behavior depend on the title resource: an
 * item's name and price, a person's name, a tax, discount or included-tip amount, or the number of
 * ways to divide an item. onCreateDialog reads the argument bundle and looks up the views, then
 * calls handleButtonClick with NO_CLICK to set hints, input filters, input types, focus and a text
 * watcher for that mode. Later positive and negative clicks go back through handleButtonClick,
 * which passes the typed text to the host activity's listener and dismisses. The watchers keep the
 * error line and the positive button's enabled state in step with every edit.
 */
package com.synonia.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.synonia.tab.allocation.AmountSplitter;
import com.synonia.tab.customfonts.FontableEditText;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.ui.CurrencyFormatter;
import com.synonia.tab.ui.SimpleTextWatcher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This custom dialog is used anywhere we need a short "dialog line" to set a price or name.
 * 
 * Titles, name field, positive button
 * 
 * Adding or editing an item
 * Adding a person
 * Adding or editing tax/discount
 * Dividing an item
 * 
 */
public class EditDialogFragment extends BaseDialogFragment {

	/**
	 * Prefill values for edit dialogs; they stay empty when the arguments carry none.
	 */
	private String formerName = "";
	private String formerValue = "";
	/**
	 * Price of the item being divided, with "$" removed. DivideWaysTextWatcher parses it with
	 * Float.valueOf, so in divide mode it must be numeric text.
	 */
	private String amountToDivide = "";

	private FontableEditText nameField;
	private FontableEditText valueField;
	/**
	 * The field that gets focus, with the cursor at the end of its text, when the dialog is shown.
	 * Each handleButtonClick call resets it to nameField, and the NO_CLICK setup may switch it to
	 * valueField.
	 */
	private FontableEditText focusField;

	private FontableTextView positiveButton;
	private FontableTextView negativeButton;

	private FontableTextView titleView;
	private FontableTextView negSignView;
	private FontableTextView dollarSignView;

	private FontableTextView errorView;

	private View dialogBox;

	/**
	 * Stores the title resource under "dialog_title". The other factories build on this bundle and
	 * add keys to it.
	 */
	public static EditDialogFragment newInstance(int titleRes) {

		EditDialogFragment f = new EditDialogFragment();

		// Supply the title as an argument.
		Bundle args = new Bundle();
		args.putInt("dialog_title", titleRes);
		f.setArguments(args);

		return f;
	}

	/**
	 * Used for the divide dialog. The amount may include "$", which onCreateDialog strips.
	 */
	public static EditDialogFragment newInstanceWithAmount(int titleRes, String amountToDivide) {

		EditDialogFragment f = newInstance(titleRes);

		// Add the amount to the arugments without removing anything else.
		Bundle args = f.getArguments();
		args.putString("amount_to_divide", amountToDivide);
		f.setArguments(args);

		return f;
	}

	/**
	 * Used for edit dialogs. A former value of "0.00" (after "$" is stripped) is later shown as
	 * empty, so the hint appears instead of a zero.
	 */
	public static EditDialogFragment newInstanceWithFormer(int titleRes, String formerName,
			String formerValue) {

		EditDialogFragment f = newInstance(titleRes);

		// Add the former name and value to the arguments without removing anything else.
		Bundle args = f.getArguments();
		args.putString("former_name", formerName);
		args.putString("former_value", formerValue);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		Bundle args = getArguments();
		formerName = args.getString("former_name", "");
		// For example "$12.50" becomes "12.50". "$0.00" becomes "0.00" and is then cleared by the
		// check below.
		formerValue = args.getString("former_value", "").replace("$", "");
		if (formerValue.equals("0.00")) {
			formerValue = "";
		}
		amountToDivide = args.getString("amount_to_divide", "").replace("$", "");


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);

		dialogBox = rootView.findViewById(R.id.dialog_box);
		titleView = (FontableTextView) rootView.findViewById(R.id.dialog_edit_title);
		nameField = (FontableEditText) rootView.findViewById(R.id.dialog_edit_field_name);
		valueField = (FontableEditText) rootView.findViewById(R.id.dialog_edit_field_value);

		positiveButton = (FontableTextView) rootView.findViewById(R.id.dialog_button_positive);
		negativeButton = (FontableTextView) rootView.findViewById(R.id.dialog_button_negative);

		negSignView = (FontableTextView) rootView.findViewById(R.id.neg_sign);
		dollarSignView = (FontableTextView) rootView.findViewById(R.id.dollar_sign);
		errorView = (FontableTextView) rootView.findViewById(R.id.dialog_edit_error_message);

		// The setup pass needs every view found above. It must also run before the setText calls
		// below: those calls fire the watchers it attaches, so error text and button state start
		// out matching the prefilled text.
		handleButtonClick(ClickType.NO_CLICK, "", "");

		updateTitle();

		nameField.setText(formerName, TextView.BufferType.EDITABLE);
		valueField.setText(formerValue, TextView.BufferType.EDITABLE);

		// This removes the white background of the dialog.
		rootView.setBackgroundResource(0);

		builder.setView(rootView);
		// The positive button is labelled "Divide" only in divide mode; every other mode uses
		// "Save".
		positiveButton.setText(titleRes == R.string.dialog_divide_item ? R.string.divide
				: R.string.save);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markDismissedByUser();
				handleButtonClick(ClickType.POS_CLICK, nameField.getText().toString(), valueField
						.getText().toString());

			}
		});
		negativeButton.setText(R.string.cancel);
		// The listener is attached only if Cancel is still enabled after setup. In add-person mode
		// while no owner exists, handleButtonClick has already disabled it, so Cancel gets no
		// listener for the life of that dialog.
		if (isButtonEnabled(DialogButton.NEGATIVE)) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					markDismissedByUser();
					handleButtonClick(ClickType.NEG_CLICK, "", "");
				}
			});
		}

		nameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Keyboard Done acts as Save only while the positive button is enabled. Returning true
		// when disabled consumes the action, so the keyboard's Done does nothing.
		valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE && isButtonEnabled(DialogButton.POSITIVE)) {
					positiveButton.performClick();
					return false;
				}
				return true;
			}
		});

		AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				String amountTxt = valueField.getText().toString();
				// Watchers run only on text changes, so a dialog that opens with an empty value
				// field would otherwise keep whatever enabled state the button started with.
				if (amountTxt == null || amountTxt.equals("")) {
					setButtonEnabled(DialogButton.POSITIVE, false);
				}
				if (isAdded()) {
					styleDialogBox(dialogBox);
				}
				focusField.requestFocus();
				focusField.setSelection(focusField.getText().length());
			}
		});

		return dialog;
	}

	/**
	 * In add-person mode the "add yourself" title is used when the session has no people or this
	 * user is not the owner. This is the same condition under which handleButtonClick disables
	 * Cancel.
	 */
	private void updateTitle() {
		if (titleRes == R.string.dialog_add_person) {
			BillSplitSession session = BillSplitSession.INSTANCE;
			if (!session.isOwner() || session.people.size() == 0) {
				titleView.setText(R.string.dialog_add_person_self);
			} else {
				titleView.setText(titleRes);
			}
		} else {
			titleView.setText(titleRes);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Keeps the soft keyboard open as soon as the dialog starts.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	// This sort of handles the nuance of responding to click events with or without a reference to the input dialog.
	private enum ClickType {
		NO_CLICK, POS_CLICK, NEG_CLICK
	}

	/**
	 * Attached to both fields in the add and edit item modes. Whichever field changed, it reads
	 * both: Save is enabled only when the name is non-empty, the price parses above zero, and the
	 * price has at most five digits before the decimal point.
	 */
	private class FieldTextWatcher extends SimpleTextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {

			// Display error for invalid text (the price's, whichever field changed):
			boolean valueTooBig = exceedsMaxDigits(valueField.getText());
			if (valueTooBig) {
				errorView.setText(R.string.dialog_price_too_big_message);
			} else {
				// Clear error for valid text:
				errorView.setText("");
			}

			// Manage dialog button:
			boolean enablePositiveButton = isNotEmpty(nameField.getText())
					&& isPositiveValue(valueField.getText())
					&& !valueTooBig;
			setButtonEnabled(DialogButton.POSITIVE, enablePositiveButton);
		}

	}

	// Manages error text and positive button status for Discount dialog
	private class DiscountTextWatcher extends SimpleTextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			BillSplitSession session = BillSplitSession.INSTANCE;
			// The error text depends only on the session totals' isAmountCovered check. The button
			// additionally requires isValidAmount, through isValidDiscount.
			if (!session.totals.isAmountCovered(editable.toString())) {
				errorView.setText(R.string.dialog_edit_discounts_invalid_message);
			} else {
				errorView.setText("");
			}
			setButtonEnabled(DialogButton.POSITIVE, isValidDiscount(valueField.getText()));
		}
	}

	// Manages error text and positive button status for Tax and Included Tip dialogs
	private class PriceTextWatcher extends SimpleTextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			if (exceedsMaxDigits(editable)) {
				errorView.setText(R.string.dialog_price_too_big_message);
			} else {
				errorView.setText("");
			}
			// Save follows isValidAmount. That check accepts any text except a lone "." or one
			// with more than five integer digits.
			setButtonEnabled(DialogButton.POSITIVE, isValidAmount(valueField.getText()));
		}
	}

	// Manages positive button status for Payer Name dialog
	private class PersonNameTextWatcher extends SimpleTextWatcher {

		/**
		 * previousText is the text just before each edit, and selectionStart is the cursor
		 * position before it. lengthExceeded carries the over-length verdict from
		 * beforeTextChanged to afterTextChanged.
		 */
		private String previousText = "";
		private int selectionStart = 0;
		private boolean lengthExceeded = false;

		public PersonNameTextWatcher() {
			super();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			previousText = s.toString();

			// Worked example: the text is "Alice" and a letter is typed at the end, so start=5,
			// count=0 and after=1. The new length is 5+1-0=6, which is over the limit of 5 and
			// sets the flag. The LengthFilter(10) on the field never comes into play before this
			// limit.
			if (!lengthExceeded) {
				selectionStart = valueField.getSelectionStart();

				int previousLength = s.length();
				int startDeleteIndex = start;
				int endDeleteIndex = start + count;
				int deletedLength = endDeleteIndex - startDeleteIndex;
				int insertedLength = after;
				int newLength = previousLength + insertedLength - deletedLength;

				if (newLength > 5) {
					// Marks the edit as too long; afterTextChanged then restores the previous text.
					lengthExceeded = true;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Reverting with setText fires this watcher again while the flag is still set. In that
			// nested pass beforeTextChanged records the 6-character text as previousText, so the
			// else branch runs: it restores the cursor saved before the edit and clears the flag.
			// Control then returns here to show the length message.
			if (lengthExceeded) {
				if (previousText.length() <= 5) {
					valueField.setText(previousText);
					errorView.setText(R.string.dialog_add_person_length_message);
				} else {
					valueField.setSelection(selectionStart);
					lengthExceeded = false;
				}
			} else {
				errorView.setText("");
				// errorView was just cleared, so the "taken" message always appears when the name
				// already exists.
				if (isNameTaken(editable)) {
					if (errorView.getText().toString().equals("")) {
						errorView.setText(R.string.dialog_add_person_taken_message);
					}
				}
			}

			Editable valueEditable = valueField.getText();
			boolean enableButton = false;
			// Save requires text that is not only spaces and a name not already taken. It is
			// recomputed in both branches, so after a reverted edit the state matches the restored
			// text.
			if (valueEditable != null && valueEditable.length() > 0) {
				if (valueEditable.toString().replace(" ", "").length() > 0) {
					if (!isNameTaken(valueEditable)) {
						enableButton = true;
					}
				}
			}

			setButtonEnabled(DialogButton.POSITIVE, enableButton);
		}
	}

	private boolean isNameTaken(Editable editable) {
		// The field's exact text, including any spaces, is what gets checked against the session's
		// people.
		return BillSplitSession.INSTANCE.people.containsName(editable.toString());
	}

	// Manages positive button status for Divide Item dialog
	private class DivideWaysTextWatcher extends SimpleTextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			// Example: with amountToDivide "10.00" and "3" typed, Save is enabled only if
			// splitAmount returns exactly three parts. "1", "0" and anything from 51 to 99 never
			// enable it.
			int len = editable.length();
			boolean buttonEnabled = false;
			if (len > 0) {
				// max 2 digits
				if (editable.length() < 3) {
					// The field takes plain number input and at most two characters, so the text
					// here is one or two digits.
					int waysToSplit = Integer.parseInt(editable.toString());
					boolean fullyAllocated = AmountSplitter.splitAmount(Float.valueOf(amountToDivide),
							waysToSplit).length == waysToSplit;
					buttonEnabled = waysToSplit > 1 && waysToSplit <= 50 && fullyAllocated;
				}
			}

			setButtonEnabled(DialogButton.POSITIVE, buttonEnabled);
		}
	}

	private boolean isPositiveValue(Editable amountText) {
		boolean valid = false;
		if (amountText != null && amountText.length() > 0) {
			// Only whether the value is above zero matters, so each "." or decimal "," becomes "0"
			// to make the text parseable. A lone "." gives 0 (invalid), ".5" gives 5, and "0.00"
			// gives 0.
			valid = Float.valueOf(amountText.toString().replace(".", "0").replace(",", "0")) > 0f;
		}
		return valid;
	}

	private boolean exceedsMaxDigits(Editable amountText) {
		boolean tooBig;
		String txt = amountText.toString().replace(",", ".");
		int payableAmountStartIndex = 0;
		// Only digits before the first "." (or decimal ",") count. "123456.7" has 6 and is too
		// big; "12345.67" has 5 and is allowed.
		if (txt.indexOf(".") >= 0) {
			payableAmountStartIndex = txt.indexOf(".");
			txt = txt.substring(0, payableAmountStartIndex);
		}
		tooBig = txt.length() > 5;
		return tooBig;
	}

	private boolean isNotEmpty(Editable text) {
		boolean notEmpty = false;
		if (text != null && text.length() > 0) {
			notEmpty = true;
		}
		return notEmpty;
	}

	/**
	 * Empty text passes this check. Only a lone "." or more than five integer digits fail it.
	 */
	private boolean isValidAmount(Editable text) {
		boolean valid = false;
		if (!text.toString().equals(".") && !exceedsMaxDigits(text)) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Requires a valid amount first, then asks the session totals whether the amount is covered.
	 */
	private boolean isValidDiscount(Editable text) {
		boolean valid = false;

		if (isValidAmount(text)) {
			BillSplitSession session = BillSplitSession.INSTANCE;
			valid = session.totals.isAmountCovered(text.toString());
		}

		return valid;
	}

	private enum DialogButton {
		POSITIVE, NEGATIVE
	}

	/**
	 * A missing button or activity is logged to Crashlytics. The state is still applied whenever
	 * the button exists, and clickable is set along with enabled so that a disabled TextView also
	 * ignores taps.
	 */
	private void setButtonEnabled(DialogButton button, boolean enabled) {
		TextView buttonView = button == DialogButton.POSITIVE ? positiveButton : negativeButton;

		if (buttonView == null) {
			FirebaseCrashlytics.getInstance().log("#180: button is null");
		} else if (getActivity() == null) {
			FirebaseCrashlytics.getInstance().log("#180: Activity is null");
		}

		if (buttonView != null) {
			buttonView.setEnabled(enabled);
			buttonView.setClickable(enabled);
		}

	}

	/**
	 * There is no null check here. It is called only after onCreateDialog has looked up both
	 * buttons.
	 */
	private boolean isButtonEnabled(DialogButton button) {
		TextView buttonView = button == DialogButton.POSITIVE ? positiveButton : negativeButton;
		return buttonView.isEnabled();
	}

	/**
	 * Runs once with NO_CLICK to set up the mode picked by titleRes, and again on each button
	 * click to deliver the result. Only POS_CLICK calls a listener, and any click ends in
	 * dismiss().
	 */
	private void handleButtonClick(ClickType clickType, String name, String price) {

		focusField = nameField;
		// This is the default decimal number input. The person and divide modes replace it during
		// setup.
		valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		Activity activity = getActivity();
		final OnBillEditListener billListener;
		final OnAmountSetListener taxTipListener;

		if (clickType != ClickType.NO_CLICK) {
			// The host is cast to the listener interface based on its simple class name:
			// BillActivity gets the bill callbacks and TaxTipActivity gets the amount callback.
			if (activity.getClass().getSimpleName().equals("BillActivity")) {
				// throws ClassCastException
				billListener = (OnBillEditListener) activity;
				taxTipListener = null;
			} else if (activity.getClass().getSimpleName().equals("TaxTipActivity")) {
				taxTipListener = (OnAmountSetListener) activity;
				billListener = null;
			} else {
				billListener = null;
				taxTipListener = null;
			}
		} else {
			billListener = null;
			taxTipListener = null;
		}

		switch (titleRes) {
		case R.string.dialog_edit_item:
			if (clickType == ClickType.NO_CLICK) {
				nameField.setHint(R.string.dialog_edit_hint_name);
				nameField.addTextChangedListener(new FieldTextWatcher());
				nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
				nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				valueField.setHint(R.string.dialog_edit_hint_price);
				valueField.setFilters(new InputFilter[] { new PriceInputFilter(),
						new InputFilter.LengthFilter(10) });
				valueField.addTextChangedListener(new FieldTextWatcher());
				// When editing an item that already has a name, the cursor starts in the price
				// field.
				if (!formerName.equals("")) {
					focusField = valueField;
				}
				errorView.setVisibility(View.VISIBLE);
			} else if (clickType == ClickType.POS_CLICK) {
				// A decimal comma becomes a period before formatting, so "4,50" is passed on as
				// "4.50" formatted.
				billListener.onEditItemConfirmed(name, CurrencyFormatter.formatPlain(price.replace(
						",", ".")));
			}
			break;
		case R.string.dialog_add_item:
			if (clickType == ClickType.NO_CLICK) {
				nameField.setHint(R.string.dialog_edit_hint_name);
				nameField.addTextChangedListener(new FieldTextWatcher());
				nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
				nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				valueField.setHint(R.string.dialog_edit_hint_price);
				valueField.setFilters(new InputFilter[] { new PriceInputFilter(),
						new InputFilter.LengthFilter(10) });
				valueField.addTextChangedListener(new FieldTextWatcher());
				errorView.setVisibility(View.VISIBLE);
			} else if (clickType == ClickType.POS_CLICK) {
				billListener.onAddItemConfirmed(name, CurrencyFormatter.formatPlain(price.replace(
						",", ".")));
			}
			break;
		case R.string.dialog_add_person:
			if (clickType == ClickType.NO_CLICK) {
				PersonNameTextWatcher watcher = new PersonNameTextWatcher();
				nameField.setVisibility(View.GONE);
				focusField = valueField;
				valueField.setHint(R.string.dialog_add_person_hint_name);
				valueField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
				valueField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				valueField.addTextChangedListener(watcher);
				dollarSignView.setVisibility(View.INVISIBLE);

				errorView.setVisibility(View.VISIBLE);

				// Require positive button click while the owner is still to be created.
				BillSplitSession session = BillSplitSession.INSTANCE;
				if (session.people.size() == 0 || !session.isOwner()) {
					setButtonEnabled(DialogButton.NEGATIVE, false);
				}
			} else if (clickType == ClickType.POS_CLICK) {
				// The person's name arrives as the price argument because this mode types it into
				// valueField; nameField is hidden.
				billListener.onAddPersonConfirmed(price);
			}
			break;
		case R.string.dialog_edit_discounts:
		case R.string.dialog_edit_tax:
		case R.string.dialog_edit_included_tip:
			if (clickType == ClickType.NO_CLICK) {
				// Discounts get the coverage check. Tax and included tip share the plain amount
				// check.
				SimpleTextWatcher watcher = titleRes == R.string.dialog_edit_discounts ? new DiscountTextWatcher()
						: new PriceTextWatcher();
				nameField.setVisibility(View.GONE);
				focusField = valueField;
				valueField.setHint(R.string.dialog_edit_hint_amount);
				valueField.setFilters(new InputFilter[] { new PriceInputFilter(),
						new InputFilter.LengthFilter(10) });
				valueField.addTextChangedListener(watcher);
				errorView.setVisibility(View.VISIBLE);

				// The minus sign is shown only for discounts, to mark the amount as a reduction.
				if (titleRes == R.string.dialog_edit_discounts && negSignView != null) {
					negSignView.setVisibility(View.VISIBLE);
				}
			} else if (clickType == ClickType.POS_CLICK) {
				taxTipListener.onTaxTipValueEntered(CurrencyFormatter.formatPlain(price.replace(
						",", ".")));
			}
			break;
		case R.string.dialog_divide_item:
			if (clickType == ClickType.NO_CLICK) {
				nameField.setVisibility(View.GONE);
				focusField = valueField;
				valueField.setHint(R.string.dialog_divide_item_hint_ways);

				valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
				valueField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
				valueField.addTextChangedListener(new DivideWaysTextWatcher());
				dollarSignView.setVisibility(View.INVISIBLE);
			} else if (clickType == ClickType.POS_CLICK) {
				// The text has already passed DivideWaysTextWatcher, so it is a one- or two-digit
				// count between 2 and 50.
				billListener.divideConfirmed(Integer.parseInt(price));
			}
			break;
		}

		if (clickType != ClickType.NO_CLICK) {
			dismiss();
		}
	}

	/**
	 * Receives results of the bill edit dialogs.
	 */
	public interface OnBillEditListener {

		public void onAddItemConfirmed(String name, String price);

		public void onEditItemConfirmed(String name, String price);

		public void onAddPersonConfirmed(String name);

		public void divideConfirmed(int ways);

	}

	/**
	 * Receives the amount from the tax, discount and included-tip dialogs, with commas already
	 * turned into periods.
	 */
	public interface OnAmountSetListener {

		public void onTaxTipValueEntered(String amount);
	}

	// Allows a period but puts some aesthetically pleasing
	// restrictions on its positioning, and two digits after.
	private class PriceInputFilter implements InputFilter {
		/**
		 * Example: dest is "3.25" and a digit is typed at the end. The dot index 1 is less than
		 * length-2 (2) and dstart 4 is past the dot, so the digit is rejected. Digits typed before
		 * the dot are still allowed. With no dot yet, dest "1234" and "." inserted at position 1:
		 * three digits follow plus the dot's one, 4 > 3, so it is rejected. At position 2 the
		 * total is 3, so "12.34" is accepted. Deletions (end == start) always pass.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {

			String decimalPointCheckValue = dest.toString();

			if (decimalPointCheckValue.contains(".")) {
				if ((decimalPointCheckValue.indexOf(".")) < (decimalPointCheckValue.length() - 2)) {
					if (dstart > decimalPointCheckValue.indexOf(".")) {
						return "";
					}
				}
			} else if (end > start) {

				String insertedChars = source.toString().substring(start, end);

				int destFinalDigitIndex = dest.length() - dend;
				int insertedFinalDigits = insertedChars.length() - insertedChars.indexOf(".");

				if (insertedChars.indexOf(".") > -1 && destFinalDigitIndex + insertedFinalDigits > 3) {
					return "";
				}

			}

			// Other characters bypass the filter (null) and are accepted.
			return null;
		}
	}

}
