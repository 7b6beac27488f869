/*
 * Turns an incoming link into a launch of CameraActivity. When the link's path is "share" (in any
 * case) followed by a non-empty id, the id goes into an "extra_deeplink_params" bundle. A "share"
 * path with no id sets an invalid flag in that bundle instead, and any other link opens the camera
 * with no extras. openShare lets InstallReferrerReceiver start a share directly.
 */
package com.synonia.tab.nav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.okhttp.HttpUrl;

import com.synonia.tab.CameraActivity;
import com.synonia.tab.ui.CrashlyticsLogger;

import java.util.List;

public final class DeepLinkRouter {

  /**
   * CLEAR_TOP reuses an existing CameraActivity and drops activities above it instead of stacking
   * a new copy. NEW_TASK lets a context that is not an activity, such as the install referrer
   * receiver's, start it.
   */
  private static Intent newCameraIntent(Context ctx) {
    Intent intent = new Intent(ctx, CameraActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public static void route(Context ctx, Intent intent) {
    // HttpUrl.parse returns null for text that is not a well-formed http or https URL, such as a
    // custom-scheme link.
    HttpUrl url = HttpUrl.parse(intent.getData().toString());
    CrashlyticsLogger.logMessage("Routing Intent: " + url);
    // A null result from parse falls back to the plain camera screen.
    if (url == null) {
      openCamera(ctx);
      return;
    }
    List<String> segments = url.pathSegments();
    if (segments.size() < 1) {
      openCamera(ctx);
    } else if ("share".equalsIgnoreCase(segments.get(0))) {
      routeShareSegments(ctx, segments);
    } else {
      openCamera(ctx);
    }
  }

  public static void openShare(Context ctx, String share_id) {
    startShareWithId(ctx, share_id);
  }

  private static void routeShareSegments(Context ctx, List<String> segments) {
    String id = null;
    // "/share" alone has no second segment. "/share/" gives an empty one, and both end up as
    // invalid shares.
    if (segments.size() >= 2) {
      id = segments.get(1);
    }
    if (!TextUtils.isEmpty(id)) {
      startShareWithId(ctx, id);
    } else {
      openInvalidShare(ctx);
    }
  }

  private static void openInvalidShare(Context ctx) {
    Intent intent = newCameraIntent(ctx);
    Bundle params = new Bundle();
    params.putBoolean("extra_deeplink_share_id_invalid", true);
    intent.putExtra("extra_deeplink_params", params);
    ctx.startActivity(intent);
  }

  private static void startShareWithId(Context ctx, String id) {
    Intent intent = newCameraIntent(ctx);
    Bundle params = new Bundle();
    params.putString("extra_deeplink_share_id", id);
    intent.putExtra("extra_deeplink_params", params);
    ctx.startActivity(intent);
  }

  /**
   * Unlike newCameraIntent, this intent sets only CLEAR_TOP and carries no extras.
   */
  private static void openCamera(Context ctx) {
    Intent intent = new Intent(ctx, CameraActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ctx.startActivity(intent);
  }
}
