/*
 * Reads the "referrer" extra from a broadcast and URL-decodes it. It splits the result into
 * key=value pairs on "&" and "=". When a non-empty share_id is present, it opens that share
 * through DeepLinkRouter.
 */
package com.synonia.tab.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

public class InstallReferrerReceiver extends BroadcastReceiver {

  private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

  /**
   * A piece without exactly one "=", such as "flag" or "a=b=c", is skipped, and so is "a=" because
   * split drops the trailing empty string. A later duplicate key overwrites an earlier one.
   */
  private HashMap<String,String> parseParams(String rparams) {
    HashMap<String,String> params = new HashMap<>();
    String[] pair_strs = rparams.split("&");
    for (String pair_str : pair_strs) {
      String[] pair = pair_str.split("=");
      if (pair.length != 2) continue;
      params.put(pair[0], pair[1]);
    }
    return params;
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    if (intent.hasExtra("referrer")) {
      String raw_referrer = intent.getStringExtra("referrer");
      String referrer = null;
      try {
        // Decoding comes before splitting, so an encoded "%26" acts as a separator. If decoding
        // fails, referrer stays null and nothing is opened.
        referrer = URLDecoder.decode(raw_referrer, "UTF-8");
      } catch (IOException | IllegalArgumentException e) {
        // ignore
      }
      if (!TextUtils.isEmpty(referrer)) {
        HashMap<String, String> params = parseParams(referrer);
        String share_id = params.get("share_id");
        if (!TextUtils.isEmpty(share_id)) {
          DeepLinkRouter.openShare(ctx, share_id);
        }
      }
    }
  }

}
