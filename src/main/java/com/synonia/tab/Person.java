/*
 * Holds one participant in a bill split: id, name, state, a cc string, a birthday flag, Venmo data
 * and the payments they sent and received. It round-trips through JSON. toJson also writes owing
 * totals from PayoutCalculator and, on request, the ids of the session's bill items this person
 * owns. Visibility checks compare the person's id with the session's current user and owner flag,
 * so their results change whenever that shared session state changes.
 */
package com.synonia.tab;

import android.content.res.Resources;
import android.text.TextUtils;

import com.synonia.tab.allocation.PayoutCalculator;
import com.synonia.tab.venmo.VenmoUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person {

	private String name;
	private int userId;
	private PaymentList paymentsSent;
	private PaymentList paymentsReceived;
	private int state;
	private VenmoUser venmoData;
	private String cc;
	private boolean birthday;

	public Person() {
		this(0, "");
	}

	public Person(int userId, String name) {
		this.userId = userId;
		this.name = name;
		// New people start in state 1, so hasState() is true until setState(0) is called.
		this.state = 1;
		this.cc = "";
		this.birthday = false;
		this.venmoData = new VenmoUser();

		paymentsSent = new PaymentList();
		paymentsReceived = new PaymentList();
	}

	/**
	 * Keys are read in this order, and the first missing or mistyped key ends parsing. Fields
	 * after it keep the values of a new Person(0, "").
	 */
	public Person(JSONObject json) {
		this(0, "");
		try {
			userId = json.getInt("user_id");
			name = json.getString("name");
			state = json.getInt("state");
			// cc is optional and falls back to an empty string, unlike the keys before it, whose
			// absence ends parsing.
			cc = (json.has("cc")) ? json.getString("cc") : "";
			birthday = json.getBoolean("is_birthday");
			// A missing venmo_data, or one that is not an object, yields an empty VenmoUser
			// instead of ending parsing.
			venmoData = (json.has("venmo_data") && json.get("venmo_data") instanceof JSONObject) ?
					new VenmoUser(json.getJSONObject("venmo_data")) :
					new VenmoUser();
			paymentsSent = new PaymentList(json.getJSONArray("payments_sent"));
			paymentsReceived = new PaymentList(json.getJSONArray("payments_received"));
		} catch (JSONException e) {
		}
	}

	/**
	 * Collects the id of every session item owned by this person's current userId, so a later
	 * setUserId changes the result.
	 */
	private JSONArray itemsToJson() {
        JSONArray jsonArray = new JSONArray();
		for (BillItem billItem : BillSplitSession.INSTANCE.items) {
			if (billItem.hasOwner(userId)) {
				jsonArray.put(billItem.getItemId());
			}
		}
		return jsonArray;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setPaymentsReceived(PaymentList paymentsReceived) {
		this.paymentsReceived = paymentsReceived;
	}

	public void setPaymentsSent(PaymentList paymentsSent) {
		this.paymentsSent = paymentsSent;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setVenmoData(VenmoUser venmoData) {
		this.venmoData = venmoData;
	}

	/**
	 * A JSONException skips the remaining keys and returns the partial object. The two owing
	 * totals are computed by PayoutCalculator on each call.
	 */
	public JSONObject toJson(boolean includeItems) {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userId);
			json.put("name", name);
			json.put("state", state);
			json.put("subtotal_owing", PayoutCalculator.getSubtotalOwing(this));
			json.put("grand_total_owing", PayoutCalculator.getGrandTotalOwing(this));
			json.put("cc", cc);
			json.put("is_birthday", birthday);
			json.put("venmo_data", venmoData.toJson());
			json.put("payments_sent", paymentsSent.toJsonArray());
			json.put("payments_received", paymentsReceived.toJsonArray());
			if (includeItems) {
				json.put("items", itemsToJson());
			}
		} catch (JSONException e) {

		}
		return json;
	}

	public void addPaymentReceived(Payment payment) {
		paymentsReceived.add(payment);
	}

	public void addPaymentSent(Payment payment) {
		paymentsSent.add(payment);
	}

	public String getCc() {
		return cc;
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Received minus sent: receiving 20.0 and sending 5.5 gives 14.5; float sums can carry
	 * rounding error.
	 */
	public float getBalance() {
		float balance = 0f;
		balance += paymentsReceived.getTotalAmount();
		balance -= paymentsSent.getTotalAmount();
		return balance;
	}

	public String getBalanceText() {
		return String.valueOf(getBalance());
	}

	public PaymentList getPaymentsReceived() {
		return paymentsReceived;
	}

	public PaymentList getPaymentsSent() {
		return paymentsSent;
	}

	/**
	 * Builds the received block, then the sent block, separated by a blank line only when both
	 * exist; with no payments the result is an empty string. Received payments use their recipient
	 * summary, sent ones their payer summary.
	 */
	public String describePayments(Resources res) {
		StringBuilder builder = new StringBuilder();
		if (hasPaymentsReceived()) {
			builder.append(res.getString(R.string.payments_received_heading));
			for (Payment payment : paymentsReceived) {
				builder.append("\n").append(payment.getRecipientSummary(res));
			}
		}
		if (hasPaymentsSent()) {
			if (hasPaymentsReceived()) {
				builder.append("\n\n");
			}
			builder.append(res.getString(R.string.payments_sent_heading));
			for (Payment payment : paymentsSent) {
				builder.append("\n").append(payment.getPayerSummary(res));
			}
		}

		return builder.toString();
	}

	public int getState() {
		return state;
	}

	public String getReceivedTotalText() {
		return String.valueOf(paymentsReceived.getTotalAmount());
	}

	public String getSentTotalText() {
		return String.valueOf(paymentsSent.getTotalAmount());
	}

	public VenmoUser getVenmoData() {
		return venmoData;
	}

	public boolean appliesTo(BillItem billItem) {
		return billItem.hasOwner(userId);
	}

	public boolean hasPaymentsReceived() {
		return paymentsReceived != null && !paymentsReceived.isEmpty();
	}

	public boolean hasPaymentsSent() {
		return paymentsSent != null && !paymentsSent.isEmpty();
	}

	public boolean hasVenmoAccount() {
		return !TextUtils.isEmpty(venmoData.getId());
	}

	public boolean hasState() {
		return state != 0;
	}

	/**
	 * Negative ids such as -1 mark temporary people; id 0 from the default constructor is not
	 * temporary.
	 */
	public boolean isTemporary() {
		return userId < 0;
	}

	public boolean isBirthday() {
		return birthday;
	}

	public void setBirthday(boolean isBirthday) {
		this.birthday = isBirthday;
	}

	/**
	 * isOtherUser:
	 *	 ownerBoolean userBoolean
	 *	      1           1         false (self)
	 *	      1           0         true  (other)
	 *	      0           1         true  (other)
	 *	      0           0         false (self)
	 *	   ->    different           true  (other)
	 *
	 * @returns true if exactly one of isOwner() and isCurrentUser() holds
	 * (always false for temporary people)
	 */
	public boolean isOtherUser() {
		if (isTemporary()) {
			return false;
		}
		// True if either but not both of the owner and current user flags are set
		boolean owner = BillSplitSession.INSTANCE.isOwner();
		boolean currentUser = isCurrentUser();
		return (owner != currentUser);
	}

	/**
	 * @returns true if this person is the current user
	 */
	public boolean isCurrentUser() {
		return getUserId() == BillSplitSession.INSTANCE.userId;
	}

	/**
	 * @returns true if this person should be displayed in the personlist
	 */
	public boolean isShown() {
		// For an owner, isOtherUser is true for every non-temporary person other than the current
		// user, so the shown set is the current user plus temporary people; for anyone else only
		// the current user is shown.
		if (BillSplitSession.INSTANCE.isOwner()) {
			return !isOtherUser();
		} else {
			return isCurrentUser();
		}
	}
}
