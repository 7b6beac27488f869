/*
 * Passes its launch intent to DeepLinkRouter and finishes at once, so it never shows a screen of
 * its own.
 */
package com.synonia.tab.nav;

import android.app.Activity;
import android.os.Bundle;

public class RouterActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DeepLinkRouter.route(this, getIntent());
    finish();
  }

}
