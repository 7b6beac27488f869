/*
 * Every method opens the same preferences file afresh, so no state is cached between calls. Lists
 * are stored as JSON array strings and read back into lists, and unparseable text falls back to an
 * empty list. Most setters use commit, which blocks until written, while saveUser uses apply,
 * which writes in the background. HomePrimaryFragment reads the share code length here, and
 * SavedBillsFragment reads the saved bills.
 */
package com.synonia.tab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Single-instance store for app settings, all kept in the "TabPrefs" shared preferences file in
 * private mode. Getters fall back to a fixed default when a key has never been written.
 */
public enum PrefsStore {

	INSTANCE;

    /**
     * Only these three keys are constants; the others are inline literals, so any key renamed in a
     * setter must be renamed identically in its getter.
     */
    private static final String PREF_SHARE_CODE_LENGTH = "shareCodeLength";
    private static final String PREF_PUBLIC_ID = "public_id";
    private static final String PREF_USER_ID = "user_id";
    
	/**
	 * Does nothing when context is null. A null or empty publicId is stored as "", and any other
	 * value is trimmed first.
	 */
	public static void saveUser(Context context, int userId, String publicId) {
		if (context == null) {
			return;
		}
    	Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
    	prefs.putInt(PREF_USER_ID, userId);
    	prefs.putString(PREF_PUBLIC_ID, TextUtils.isEmpty(publicId) ? "" : publicId.trim());
    	prefs.apply();
	}
	
	public static String getPublicId(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
    	// Returns "" when no user has been saved.
    	String publicId = prefs.getString(PREF_PUBLIC_ID, "");
    	return publicId;		
	}
	
	public void setShareCodeLength(Context context, int newLength) {
    	Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
    	prefs.putInt(PREF_SHARE_CODE_LENGTH, newLength);
    	prefs.commit();
	}
	
	public void setVenmoPaymentNotes(Context context, JSONArray notes) {
    	Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
    	// Stored as JSON text and read back by getVenmoPaymentNotes.
    	prefs.putString("venmoPaymentNotes", notes.toString());
    	prefs.commit();
	}

	
	public String getDefaultPersonName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		String name = prefs.getString("defaultPersonName", "");
		return name;
	}
	
	public ArrayList<String> getExtrasUrls(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
    	// If the stored text is not a JSON array, the catch leaves the list empty. Each element is
    	// stored as its toString form, so the number 5 becomes "5".
    	String urlsStr = prefs.getString("extrasUrls", "[]");
    	ArrayList<String> urls = new ArrayList<String>();
    	try {
    		JSONArray array = new JSONArray(urlsStr);
    		for (int i = 0; i < array.length(); i++) {
    			String url = array.get(i).toString();
    			urls.add(url);
    		}
    	} catch (JSONException e) {
    	}
    	return urls;
	}
	
	public String getJoinTimeLimit(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		// Kept as a string; it defaults to "1" when never set.
		String joinTimeLimitStr = prefs.getString("joinTimeLimit", "1");
		return joinTimeLimitStr;
	}
	
	public String getLastNotifiedUpdateVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		// Defaults to the installed version name, so before any write this equals the running
		// app's version.
		String lastNotifiedUpdateVersion = prefs.getString("lastNotifiedUpdateVersion", TabApplication.getVersionName());
		return lastNotifiedUpdateVersion;
	}
	
	public String getLatestAppVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		String latestAppVersion = prefs.getString("latestAppVersion", TabApplication.getVersionName());
		return latestAppVersion;
	}
	
	public int[] getPhotoSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		int photoCompression, photoTargetWidth;
		// Index 0 holds the compression and index 1 the target width, defaulting to 40 and 1280.
		photoCompression = prefs.getInt("photoCompression", 40);
		photoTargetWidth = prefs.getInt("photoTargetWidth", 1280);
		return new int[]{ photoCompression, photoTargetWidth };
	}
	
	public String[] getPollingSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		String pollingMethod, pollingShortInterval, pollingTimeout, pushInterval;
		// The array order matches the parameters of setPollingSettings: method, short interval,
		// timeout, push interval.
		pollingMethod = prefs.getString("pollingMethod", "long");
		pollingShortInterval = prefs.getString("pollingShortInterval", "4");
		pollingTimeout = prefs.getString("pollingTimeout", "50");
		pushInterval = prefs.getString("pushInterval", "3");
		return new String[]{ pollingMethod, pollingShortInterval, pollingTimeout, pushInterval };
	}

    public RecentShareList getSavedBills(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
		String billsStr = prefs.getString("savedBills", "[]");
		JSONArray billsArray;
		try {
			billsArray = new JSONArray(billsStr);
		} catch (JSONException e) {
			// Malformed stored text becomes an empty array, so a RecentShareList is always
			// returned.
			billsArray = new JSONArray();
		}
		return new RecentShareList(billsArray);
    }

	public int getShareCodeLength(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
    	// Defaults to 10; HomePrimaryFragment adds one to this value when it caps its input field.
    	int shareCodeLength = prefs.getInt(PREF_SHARE_CODE_LENGTH, 10);
    	return shareCodeLength;
	}
	
	public ArrayList<String> getVenmoPaymentNotes(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE);
    	String notesStr = prefs.getString("venmoPaymentNotes", "[]");
    	ArrayList<String> notes = new ArrayList<String>();
    	try {
    		JSONArray array = new JSONArray(notesStr);
    		for (int i = 0; i < array.length(); i++) {
    			String noteStr = array.get(i).toString();
    			notes.add(noteStr);
    		}
    	} catch (JSONException e) {
    	}
    	return notes;
	}
	
	public void setDefaultPersonName(Context context, String name) {
    	Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
    	prefs.putString("defaultPersonName", name);
    	prefs.commit();
	}
	
	public void setExtrasUrls(Context context, JSONArray urls) {
    	Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putString("extrasUrls", urls.toString());
    	prefs.commit();
	}
	
	public void setJoinTimeLimit(Context context, String joinTimeLimitStr) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putString("joinTimeLimit", joinTimeLimitStr);
		prefs.commit();
	}
	
	public void setLastNotifiedUpdateVersion(Context context, String versionNo) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putString("lastNotifiedUpdateVersion", versionNo);
		prefs.commit();
	}
	
	public void setLatestAppVersion(Context context, String versionNo) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putString("latestAppVersion", versionNo);
		prefs.commit();
	}

	public void setPhotoSettings(Context context, int photoCompression, int photoTargetWidth) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putInt("photoCompression", photoCompression);
		prefs.putInt("photoTargetWidth", photoTargetWidth);
		prefs.commit();
	}
	
	public void setPollingSettings(Context context, String pollingMethod, String pollingShortInterval, String pollingTimeout, String pushInterval) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		prefs.putString("pollingMethod", pollingMethod);
		prefs.putString("pollingShortInterval", pollingShortInterval);
		prefs.putString("pollingTimeout", pollingTimeout);
		prefs.putString("pushInterval", pushInterval);
		prefs.commit();
	}

    public void setSavedBills(Context context, RecentShareList billList) {
		Editor prefs = context.getSharedPreferences("TabPrefs", Context.MODE_PRIVATE).edit();
		// Written through RecentShareList.toJsonArray and read back by getSavedBills.
		prefs.putString("savedBills", billList.toJsonArray().toString());
		prefs.commit();
    }
    
}
