/*
 * Holds a list of Payment objects built from a JSON array, with lookup by payer and payment id, a
 * float total, and conversion back to JSON.
 */
package com.synonia.tab;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentList extends ArrayList<Payment> {

	public PaymentList() { }

	public PaymentList(JSONArray jsonPayments) {
		for (int i = 0; i < jsonPayments.length(); i++) {
			try {
				// An element that is not a JSON object is skipped, and the rest are still read.
				add(new Payment(jsonPayments.getJSONObject(i)));
			} catch (JSONException e) { }
		}
	}

    public boolean containsPayment(Payment paymentToFind) {
        return findPayment(paymentToFind) != null;
    }

	/*
	 * Finds the Payment matching this ID and payerId.
	 */

	public Payment findPayment(Payment paymentToFind) {
		for (Payment payment : this) {
			// Two payments with the same id but different payers count as different payments.
			if (paymentToFind.getPayerUserId() == payment.getPayerUserId() && paymentToFind.getId() == payment.getId()) {
				return payment;
			}
		}
		return null;
	}

    public float getTotalAmount() {
        float total = 0f;
        for (Payment payment : this) {
        	// Each amount string is parsed again on every call; the sum is in float precision.
        	total += Float.parseFloat(payment.getAmount());
        }
        return total;
    }
	
	public JSONArray toJsonArray() {
		JSONArray jsonPayments = new JSONArray();
		for (Payment payment : this) {
			jsonPayments.put(payment.toJson());
		}
		return jsonPayments;
	}

}
