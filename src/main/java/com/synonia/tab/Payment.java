/*
 * Holds one payment between two users: an id, an amount kept as a plain string, payer and
 * recipient user ids, a method code and a creation time in seconds. Payments come either from the
 * constructor or from a server-style JSON object, and toJson writes them back out under the same
 * keys. The summary getters look up the other party in BillSplitSession.INSTANCE.people and fill a
 * perspective-specific string resource.
 */
package com.synonia.tab;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.synonia.tab.ui.CurrencyFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

    /**
     * Seconds since the epoch, not milliseconds.
     */
    private long createdAt;
	private int id;
	private String amount;
	private int payerUserId;
	private int recipientUserId;
	private int method;

    public Payment(int id, String amount, int payerUserId, int recipientUserId, int method) {
        this.id = id;
        this.amount = amount;
        this.payerUserId = payerUserId;
        this.recipientUserId = recipientUserId;
        this.method = method;
        // The current time is converted to seconds; for example, 1500 ms becomes 1 s.
        this.createdAt = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
    }

    public Payment(JSONObject jsonPayment) {
		try {
			// If payment_id is missing, id keeps its default of 0.
			id = (jsonPayment.has("payment_id")) ? jsonPayment.getInt("payment_id") : id;
			// A missing key throws JSONException, and the empty catch ends parsing silently, so
			// every later field keeps its default: null for amount and 0 for the ints and
			// createdAt.
			amount = CurrencyFormatter.formatPlain(jsonPayment.getString("amount"));
			payerUserId = jsonPayment.getInt("payer_user_id");
			recipientUserId = jsonPayment.getInt("recipient_user_id");
			method = jsonPayment.getInt("method");
            // optLong yields 0 when "created" is absent instead of throwing.
            createdAt = jsonPayment.optLong("created");
		} catch (JSONException e) { }
	}

    private String buildSummary(Resources resources, boolean isPayer) {
        String formattedAmount = CurrencyFormatter.formatCurrency(amount);
		String personName = "";
        if (isPayer) {
            // The payer's summary names the recipient, and the recipient's summary names the
            // payer.
            Person payee = BillSplitSession.INSTANCE.people.findById(recipientUserId);
            if (payee != null) {
                personName = payee.getName();
            }
        } else {
			Person payer = BillSplitSession.INSTANCE.people.findById(payerUserId);
			if (payer != null) {
				personName = payer.getName();
			}
		}
        String methodName = "";
        // Codes 0, 1 and 2 map to the three method labels; any other code leaves methodName empty.
        switch (method) {
            case 1:
                methodName = resources.getString(R.string.payment_method_cash);
                break;
            case 0:
                methodName = resources.getString(R.string.payment_method_venmo);
                break;
            case 2:
                methodName = resources.getString(R.string.payment_method_square_cash);
                break;
        }
		// An unknown person or an unknown method code yields an empty string rather than a partial
		// sentence.
		if (TextUtils.isEmpty(personName) || TextUtils.isEmpty(methodName)) {
			return "";
		}
        int summaryId = isPayer ? R.string.payment_summary_payer_perspective : R.string.payment_summary_recipient_perspective;
		return resources.getString(summaryId, formattedAmount, personName, methodName);
    }

	public String getAmount() { return amount; }
	public int getId() { return id; }
    public int getMethod() { return method; }
    public int getPayerUserId() { return payerUserId; }
    public int getRecipientUserId() { return recipientUserId; }
    public String getPayerSummary(Resources resources) {
        return buildSummary(resources, true);
    }
    public String getRecipientSummary(Resources resources) {
        return buildSummary(resources, false);
    }
	
	public JSONObject toJson() {
		JSONObject jsonPayment = new JSONObject();
		try {
			jsonPayment.put("payment_id", id);
			// The amount is written as a number, so "12.50" is stored as 12.5.
			jsonPayment.put("amount", Double.parseDouble(amount));
			jsonPayment.put("payer_user_id", payerUserId);
			jsonPayment.put("recipient_user_id", recipientUserId);
			jsonPayment.put("method", method);
            jsonPayment.put("created", createdAt);
		} catch (JSONException e) { }
		return jsonPayment;
	}

	public String toString() {
		return Payment.class.getSimpleName() + " ["
				+ "id=" + id
                + " method=" + method
				+ " amount=" + amount
				+ " payerId=" + payerUserId
				+ " recipientId=" + recipientUserId
                + " created=" + createdAt
				+ "]";
	}
	
}
