package com.synonia.tab.venmo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.squareup.okhttp.HttpUrl;

import com.synonia.tab.BaseDialogActivity;
import com.synonia.tab.ConfirmDialogFragment;
import com.synonia.tab.R;
import com.synonia.tab.analytics.VenmoAnalytics;

/**
 * Runs the Venmo OAuth flow in a WebView. It finishes with result 202 on success and 203 on
 * failure. A user denial or the close button finishes without setting a result.
 */
public class VenmoAuthActivity extends BaseDialogActivity {
	public static final String TAG = VenmoAuthActivity.class.getSimpleName();

	private WebView webView;
	private View loadingOverlay;

	private void finishWithResult(boolean success) {
		setResult(success ? 202 : 203);
		finish();
	}

	/**
	 * A null or empty code ends the flow with the failure result.
	 */
	private void handleAuthCode(String strCode) {
		if (!TextUtils.isEmpty(strCode)) {
			exchangeAuthCode(strCode);
		} else {
			// invalid or nonexistent code, so cancel
			finishWithResult(false);
		}
	}

	/**
	 * The match ignores case and only needs both words somewhere in the text, e.g. "User denied
	 * access".
	 */
	private void handleAuthError(String strError) {
		if (!TextUtils.isEmpty(strError)
			&& strError.toLowerCase().contains("user")
				&& strError.toLowerCase().contains("denied")
		) {
			// the user denied access
			VenmoAnalytics.logAuthDenied();
			finish();
		} else {
			// any other error, so cancel
			finishWithResult(false);
		}
	}

	/**
	 * Success goes to VenmoTokenHandler. Any error goes to AuthResultCallback, which finishes
	 * with the failure result.
	 */
	private void exchangeAuthCode(String strCode) {
		VenmoRequest.Builder builder = new VenmoRequest.Builder(this)
			.authorizeWithCode(strCode)
			.setResponseListener(new BaseDialogActivity.VenmoTokenHandler(this.getApplicationContext()))
			.setErrorListener(new AuthResultCallback());
		this.getRequestQueue().add(builder.build().setTag(this));
	}

	/**
	 * Matches the domain itself or any subdomain, e.g. "api.venmo.com". It does not match
	 * "notvenmo.com", because a dot is required before the domain.
	 */
	private static boolean isHostOrSubdomain(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * Returns true when it handled the back press by asking for confirmation.
	 */
	private boolean handleTwoFactor() {
		// on the two-factor page, ask before going back
		if (!TextUtils.isEmpty(webView.getUrl())
				&& webView.getUrl().contains("https://venmo.com/two-factor")) {
			showGoBackDialog();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every error finishes the activity with failure, but only after the base listener has run its
	 * hooks.
	 */
	private class AuthResultCallback extends VenmoErrorListener {
		@Override
		public void onErrorResponse(VolleyError oErr) {
			// let the base listener handle it, then cancel
			super.onErrorResponse(oErr);
			finishWithResult(false);
		}

		@Override
		protected void onSuccess() {
			VenmoAnalytics.logAuthError(null);
		}

		@Override
		protected void onApiError(VenmoError error) {
			VenmoAnalytics.logAuthError(error);
		}
	}

	private class AuthWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingOverlay.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingOverlay.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			// it's not a well-formed url
			HttpUrl urlParsed = HttpUrl.parse(strUrl);
			// A URL that cannot be parsed ends the flow with failure instead of loading.
			if (urlParsed == null) {
				finishWithResult(false);
				return true;
			}

			// only venmo, facebook and our own hosts may load inside the webview
			if (!isHostOrSubdomain(urlParsed.host(), "venmo.com")
					&& !isHostOrSubdomain(urlParsed.host(), "facebook.com")
					&& !isHostOrSubdomain(urlParsed.host(), "splitapp.example")) {

				// A disallowed host is blocked without notice, and the current page stays shown.
				return true;
			}

			// two-factor pages load normally
			if (strUrl.contains("https://venmo.com/two-factor")) {
				// This is checked before the intercept and help rules, so two-factor pages always
				// stay in the WebView.
				return false;
			}

			// if it contains the auth code in its query string, we're done
			else if (strUrl.contains("www.splitapp.example/venmo_intercept")) {
				// we either got a valid code or an error
				if (urlParsed.queryParameter("code") != null) {
					// If the URL carries both a code and an error, the code wins.
					handleAuthCode(urlParsed.queryParameter("code"));
				} else if (urlParsed.queryParameter("error") != null) {
					handleAuthError(urlParsed.queryParameter("error"));
				} else {
					// neither to save us, we give up and cancel
					finishWithResult(false);
				}
				return true;
			}

			// help and legal pages open in the browser
			else if (urlParsed.host().contains("help.venmo.com")
					|| (isHostOrSubdomain(urlParsed.host(), "venmo.com")
							&& urlParsed.pathSegments().contains("legal"))) {

				Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(urlIntent);
				return true;
			}

			// ok, go ahead and load it
			return false;
		}
	}

	@Override
	protected void onVenmoAuthorized() {
		VenmoAnalytics.logAuthSuccess();
		// Logs success before finishing with 202.
		finishWithResult(true);
	}

	@Override
	public void finish() {
		super.finish();
		// Applies to every finish path: the fade-out animation replaces the default transition.
		overridePendingTransition(0, R.anim.home_overlay_fade_out);
	}

	protected void showGoBackDialog() {
		enqueueDialog(ConfirmDialogFragment.ofResources(R.string.dialog_venmo_auth_go_back, R.string.dialog_venmo_auth_go_back_message));
	}

	@Override
	public void onBackPressed() {
		// if something is loaded in the webView and we can "go back" in its stack...
		if (webView != null && webView.canGoBack()) {
			// ...go back a frame
			if (!handleTwoFactor()) {
				// On the two-factor page the dialog decides instead, and onPositiveClick does the
				// goBack.
				webView.goBack();
			}
		} else {
			// ...or cancel as usual
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venmo_auth);

		webView = (WebView) findViewById(R.id.webview);
		loadingOverlay = findViewById(R.id.loading_overlay);

		// Closing finishes without setting a result.
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView.setWebViewClient(new AuthWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.venmo_api_base_url) + "/oauth/authorize?client_id=YOUR_VENMO_CLIENT_ID&scope=make_payments,access_profile&response_type=code");
	}

	@Override
	public void onPositiveClick(int tag) {
		super.onPositiveClick(tag);
		if (tag == R.string.dialog_venmo_auth_go_back) {
			// The history is checked again because it may have changed while the dialog was open.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			}
		}
	}
}
