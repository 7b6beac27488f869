/*
 * Records one share of a bill split: its ids, whether this device owns it, the amount owing as
 * text and its creation time in epoch milliseconds. That time feeds a compact age label, a date
 * label and a recency check against the join time limit from PrefsStore. toJson and the JSON
 * constructor use the same five keys, so saved records can be read back.
 */
package com.synonia.tab;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRecord {

    private String billsplitId;
    private String shareId;
    private boolean isOwner;
    private String amountOwing;
    private long createdAt;

    public ShareRecord(String billsplitId, String shareId, boolean isOwner, String amountOwing) {
        this.billsplitId = billsplitId;
        this.shareId = shareId;
        this.isOwner = isOwner;
        this.amountOwing = amountOwing;
        // The creation time comes from the wall clock at construction, and every age calculation
        // below measures from it.
        this.createdAt = new Date().getTime();
    }

    public String getAmountOwing() {
        return amountOwing;
    }

    public String getBillsplitId() {
        return billsplitId;
    }

    /**
     * Picks the largest unit with a count of at least one, truncating: 90 minutes gives "1h", 36
     * hours gives "1d", and 45 seconds gives "45s".
     */
    public String getTimeAgo() {
        Date date = new Date();
        long timeAgoMillis = date.getTime() - createdAt;
        long dayCount = timeAgoMillis / (1000 * 60 * 60 * 24);
        int timeAgoValue;
        String timeAgoUnit;

        if (dayCount >= 1) {
            timeAgoValue = (int) dayCount;
            timeAgoUnit = "d";
        }
        else {
            long hourCount = timeAgoMillis / (1000 * 60 * 60);

            if (hourCount >= 1) {
                timeAgoValue = (int) hourCount;
                timeAgoUnit = "h";
            }
            else {
                long minuteCount = timeAgoMillis / (1000 * 60);

                if (minuteCount >= 1) {
                    timeAgoValue = (int) minuteCount;
                    timeAgoUnit = "m";
                }
                else {
                    long secondsCount = timeAgoMillis / 1000;
                    timeAgoValue = (int) secondsCount;
                    timeAgoUnit = "s";
                }
            }
        }

        return timeAgoValue + timeAgoUnit;
    }

    /**
     * Shows month and day, adding the year once the share is 365 or more days old; month names
     * follow the default locale.
     */
    public String getDateLabel() {
        String format = "MMM. d";
        Date currentDate = new Date();

        long diff = currentDate.getTime() - createdAt;
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (days >= 365) {
            format = "MMM. d, yyyy";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(createdAt));
    }

    public boolean isOwner() {
        return isOwner;
    }

    public String getShareId() {
        return shareId;
    }

    /**
     * @return false if the share is older than the expiration time in hours.
     */
    public boolean isRecent(Context ctx) {
        Date currentDate = new Date();

        long elapsed = currentDate.getTime() - createdAt;
        // The preference holds hours as text: "24" gives 86,400,000 ms, so the record stops
        // counting as recent at 86,395,000 ms of age. A non-numeric value makes parseDouble throw
        // NumberFormatException.
        double limit = Double.parseDouble(PrefsStore.INSTANCE.getJoinTimeLimit(ctx)) * 3600000.0;

        // A share counts as expired 5 seconds before the time limit
        return elapsed < (limit - 5000);
    }

    public void setAmountOwing(String amountOwing) {
        this.amountOwing = amountOwing;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();

        try {
            o.put("billsplit_id", billsplitId);
            o.put("share_id", shareId);
            o.put("is_owner", isOwner);
            o.put("amount_owing", amountOwing); // String type
            o.put("time_created", createdAt); // Long type
        } catch (JSONException ex) {
        }

        return o;
    }

    /**
     * A missing or mistyped key stops the assignments at that point, leaving the later fields
     * null, false or 0.
     */
    public ShareRecord(JSONObject obj) {
        try {
            this.billsplitId = obj.getString("billsplit_id");
            this.shareId = obj.getString("share_id");
            this.isOwner = obj.getBoolean("is_owner");
            this.amountOwing = obj.getString("amount_owing");
            this.createdAt = obj.getLong("time_created");
        }
        catch (JSONException ex) {
        }
    }
}
