/*
 * Unit checks on the venmo package: how VenmoError classes codes and prints itself, how
 * VenmoErrorListener maps Volley errors onto onApiError and onSuccess, and how VenmoAuthActivity's
 * WebViewClient decides which URLs the sign-in page may load, which go to another app and which
 * finish the screen with a result. resultOf builds a fresh activity per URL because a finishing
 * URL ends the activity it was given to.
 */
package com.synonia.tab.venmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.synonia.tab.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Venmo's error codes as the app reads them, and the sign-in WebView's URL rules. */
@RunWith(RobolectricTestRunner.class)
public class VenmoRulesTest {

    @Test
    public void errorCodesAndTheHooksTheyReach() throws Exception {
        VenmoError rejected = new VenmoError(new JSONObject("{'code': 265, 'message': 'x'}"));
        // Code 265 counts as rejected and as a payment error, never as transient; toString joins
        // code and message with a space.
        assertTrue(rejected.isPaymentRejected() && rejected.isPaymentError() && !rejected.isTransientError());
        assertEquals("265 x", rejected.toString());
        // Payment errors span 240 to 277 inclusive, with 265 the only one shown to be rejected.
        for (int code : new int[] {240, 277}) assertTrue(error(code).isPaymentError() && !error(code).isPaymentRejected());
        for (int code : new int[] {239, 278}) assertFalse(error(code).isPaymentError());
        // Transient codes are 1300 to 1399, plus 13006 beyond that range.
        for (int code : new int[] {1300, 1399, 13006}) assertTrue(error(code).isTransientError());
        for (int code : new int[] {1299, 1400}) assertFalse(error(code).isTransientError());
        VenmoError unreadable = new VenmoError(new JSONObject("{'code': 'x', 'message': 'm'}"));
        // A code that is not a number reads as 0 and the message is dropped too, leaving a
        // trailing space.
        assertEquals("0 ", unreadable.toString());

        List<String> hooks = new ArrayList<>();
        VenmoErrorListener listener = new VenmoErrorListener() {
            @Override
            protected void onApiError(VenmoError error) {
                hooks.add("api " + error.getCode());
            }

            @Override
            protected void onSuccess() {
                hooks.add("success");
            }
        };
        listener.onErrorResponse(new VolleyError()); // no response (a timeout): an error without a code
        listener.onErrorResponse(response(200, "{'error': {'code': 265}}"));
        listener.onErrorResponse(response(204, "{}"));
        listener.onErrorResponse(response(500, "<html>"));
        listener.onErrorResponse(response(401, "{'error': {'code': 261, 'message': 'm'}}"));
        // No response gives code 0; a 200 whose body holds an error object still reaches
        // onApiError with 265; 204 reaches onSuccess; a body that is not JSON gives 0; a 401 with
        // an error object gives its code, 261.
        assertEquals(List.of("api 0", "api 265", "success", "api 0", "api 261"), hooks);
    }

    @Test
    public void signInLoadsOnlyVenmoFacebookAndOwnHostsAndSendsHelpToTheBrowser() {
        Activity auth = Robolectric.buildActivity(VenmoAuthActivity.class).setup().get();
        WebView web = auth.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://venmo.com/account/sign-in"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/login"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://venmo.com/two-factor/legal"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://notvenmo.com/"));
        // The host must match exactly: names that merely contain or begin with venmo.com are
        // refused, and a refusal starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://venmo.com.example.org/legal"));
        assertNull(shadowOf(auth).getNextStartedActivity());
        for (String help : new String[] {"https://help.venmo.com/hc/1", "https://venmo.com/legal/us-user-agreement"}) {
            // Help pages and the legal path at the root go to another app; the same word deeper in
            // the path, as in the two-factor URL above, stays in the WebView.
            assertTrue(client.shouldOverrideUrlLoading(web, help));
            assertEquals(Uri.parse(help), shadowOf(auth).getNextStartedActivity().getData());
        }
        // Neither refusals nor hand-offs finish the sign-in screen.
        assertFalse(auth.isFinishing());

        String intercept = "https://www.splitapp.example/venmo_intercept";
        assertEquals(203, resultOf(intercept));
        assertEquals(203, resultOf(intercept + "?code="));
        assertEquals(203, resultOf(intercept + "?error=Access%20denied"));
        // Only the user-denied error cancels; every other intercept, including an error with other
        // words and a string that is no URL, finishes with 203.
        assertEquals(Activity.RESULT_CANCELED, resultOf(intercept + "?error=The%20USER%20has%20denied%20access"));
        assertEquals(203, resultOf("not a url"));
    }

    private static VenmoError error(int code) throws Exception {
        return new VenmoError(new JSONObject().put("code", code));
    }

    private static VolleyError response(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<>()));
    }

    /** The result a new sign-in screen finishes with once its page goes to this URL. */
    private static int resultOf(String url) {
        Activity auth = Robolectric.buildActivity(VenmoAuthActivity.class).setup().get();
        WebView web = auth.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(auth.isFinishing());
        return shadowOf(auth).getResultCode();
    }
}
