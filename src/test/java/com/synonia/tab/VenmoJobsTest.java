/*
 * Drives Venmo through the payment screen end to end. paymentToDee builds a bill on this phone,
 * has a second phone join as a person with a linked Venmo account, and walks to PaymentActivity
 * with that person chosen; payOpensSignIn, signIn and redirect then play out the sign-in, whose
 * result lands in VenmoPrefs and the session. Tests steer the server through server.set keys
 * (token lifetime, answer delay, outage) and stop or replace it to force failures. Phone, server
 * and the tap helpers come from Screens, which this class extends.
 */
package com.synonia.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.synonia.tab.payments.PaymentActivity;
import com.synonia.tab.venmo.VenmoAuthActivity;
import com.synonia.tab.venmo.VenmoPrefs;
import com.synonia.tab.venmo.VenmoUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Venmo from the payment screen, with the Venmo stand-in of stubs/server: linking, the refresh on
 * the next start and paying. Robolectric's WebView loads nothing, so the sign-in page's part is
 * played over HTTP and its redirect handed to the activity's WebViewClient, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class VenmoJobsTest extends Screens {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void linkingFromThePaymentScreenSavesTokensAndUser() throws Exception {
        Activity payment = paymentToDee();
        Activity auth = payOpensSignIn(payment);
        // A denied sign-in returns to payment with no dialog, treated as a cancel rather than an
        // error.
        redirect(auth, "https://www.splitapp.example/venmo_intercept?error=User%20denied");
        assertEquals(payment, phone.top());
        assertEquals(null, dialog(payment));

        // A code the server never issued fails the exchange: payment shows the error dialog and,
        // once it is dismissed, Venmo stays unlinked.
        redirect(payOpensSignIn(payment), "https://www.splitapp.example/venmo_intercept?code=not-issued");
        assertEquals(payment, phone.top());
        assertEquals("Venmo error", dialogText(payment, R.id.dialog_confirm_title));
        press(payment, R.id.dialog_button_positive);
        assertFalse(VenmoPrefs.isLoggedIn(context));

        auth = payOpensSignIn(payment);
        // signIn answers the redirect carrying a code the server really issued, so this exchange
        // succeeds.
        redirect(auth, signIn(auth, "ann"));
        assertEquals(payment, phone.top());
        assertEquals("Venmo added", ShadowToast.getTextOfLatestToast());
        assertFalse(VenmoPrefs.getAccessToken(context).isEmpty());
        assertFalse(VenmoPrefs.getRefreshToken(context).isEmpty());
        assertEquals("ann", VenmoPrefs.getUser(context).getUsername());
        // Linking also writes the Venmo user onto this user's Person in the session, not only into
        // VenmoPrefs.
        assertEquals("ann", BillSplitSession.INSTANCE.people.findById(BillSplitSession.INSTANCE.userId).getVenmoData().getUsername());
    }

    @Test
    public void nextStartRefreshesTheLinkedAccount() throws Exception {
        // A lifetime of 0 makes the token issued by this link expired at once, as the next lines
        // check.
        server.set("venmo_token_seconds", "0");
        Activity auth = payOpensSignIn(paymentToDee());
        redirect(auth, signIn(auth, "ann"));
        String expired = VenmoPrefs.getAccessToken(context);
        assertTrue(VenmoPrefs.isTokenExpired(context));

        // Totals' start over opens a new camera screen, which shows home as at the launch; the
        // refresh is answered once home is over the camera.
        server.set("venmo_token_seconds", "3600");
        server.set("answer_delay_ms", "300");
        phone.back();
        tap(phone.top(), R.id.action_button_next);
        press(phone.top(), R.id.dialog_button_positive);
        assertEquals(HomeActivity.class, phone.top().getClass());
        // A different, unexpired token shows the refresh ran during that start.
        assertNotEquals(expired, VenmoPrefs.getAccessToken(context));
        assertFalse(VenmoPrefs.isTokenExpired(context));

        // On Venmo's site Ann changes her name; with a valid token the camera's next start (the
        // app left and opened again) reads her user.
        location(server.url() + "/venmo/v1/oauth/authorize?username=ann&display_name=Ann%20B");
        phone.leaveAndReturn();
        // The name is read from the saved user's JSON, so that start replaced the stored user with
        // the server's.
        assertEquals("Ann B", VenmoPrefs.getUser(context).toJson().getString("name"));
    }

    @Test
    public void venmoPaymentIsRecordedOnPayerAndRecipient() throws Exception {
        server.set("venmo_token_seconds", "0");
        Activity payment = paymentToDee();
        Activity auth = payOpensSignIn(payment);
        redirect(auth, signIn(auth, "ann"));
        server.set("venmo_token_seconds", "3600");
        // Kept to show, after paying, that the token was replaced.
        String expired = VenmoPrefs.getAccessToken(context);

        // Linking brought the pay button to its confirm state. The expired token is rejected
        // (265), refreshed, and the payment sent again.
        tap(payment, R.id.button_pay);
        Activity totals = phone.top();
        assertEquals(TotalsActivity.class, totals.getClass());
        assertNotEquals(expired, VenmoPrefs.getAccessToken(context));
        // Paying returns to totals, and the confirmation dialog opens there.
        assertEquals("Ann made a payment of $14.16 to Dee by Venmo.", dialogText(totals, R.id.dialog_confirm_message));
        press(totals, R.id.dialog_button_positive);
        // The payer's payments show the amount as negative; after switching to person 1, the
        // recipient shows it positive.
        assertEquals("-$14.16", amount(totals, R.id.payments));
        tapPerson(totals, 1);
        assertEquals("Dee's total", text(totals, R.id.totals_title));
        assertEquals("$14.16", amount(totals, R.id.payments));
    }

    @Test
    public void venmoPaymentErrorsShowTheirDialogs() throws Exception {
        Activity payment = paymentToDee();
        Activity auth = payOpensSignIn(payment);
        redirect(auth, signIn(auth, "ann"));

        server.set("venmo_down", "true");
        tap(payment, R.id.button_pay);
        assertEquals("Venmo payment error", dialogText(payment, R.id.dialog_confirm_title));
        // The dialog's body is the server's own message.
        assertEquals("Venmo is down for maintenance", dialogText(payment, R.id.dialog_confirm_message));
        press(payment, R.id.dialog_button_positive);

        // Venmo out of reach: no answer at all, and the payment failed.
        server.stop();
        chooseDee(payment);
        // After a failed payment and a new choice of recipient, paying takes two taps, unlike the
        // single tap straight after linking.
        tap(payment, R.id.button_pay);
        tap(payment, R.id.button_pay);
        assertEquals("Payment failed", dialogText(payment, R.id.dialog_confirm_title));
        press(payment, R.id.dialog_button_positive);

        // A Venmo that no longer knows the token (a new server) refuses the payment: sign in again.
        server = Phone.startServer(new HashMap<>());
        chooseDee(payment);
        tap(payment, R.id.button_pay);
        tap(payment, R.id.button_pay);
        assertEquals("Venmo sign-in needed", dialogText(payment, R.id.dialog_confirm_title));
        press(payment, R.id.dialog_button_positive);
        assertEquals(VenmoAuthActivity.class, phone.top().getClass());
    }

    // ---- helpers ----

    /** Ann's bill with a 12.00 item of hers; Dee joins from her phone with her Venmo account. */
    private Activity paymentToDee() throws Exception {
        // New bill on home opens the camera and skipPhoto returns the bill screen; the item row is
        // tapped before anyone joins.
        Activity bill = skipPhoto(tap(phone.launch(), R.id.button_new_bill));
        enter(bill, null, "Ann");
        addItem(bill, "Pasta", "12.00");
        tapRow(bill, 0);

        // The second person's account is linked directly against the server: the 302 from
        // authorize carries a code, and the token exchange answers its user.
        String code = Uri.parse(location(server.url() + "/venmo/v1/oauth/authorize?username=dee")).getQueryParameter("code");
        JSONObject venmo = request(server, "POST", "/venmo/v1/oauth/access_token", 0, new JSONObject().put("code", code)).getJSONObject("user");
        OtherPhone deesPhone = new OtherPhone(server, "dee-phone");
        Person dee = new Person(deesPhone.userId, "Dee");
        dee.setVenmoData(new VenmoUser(venmo.getString("id"), venmo.getString("username"), venmo.getString("display_name")));
        deesPhone.join(dee);
        // The join reaches this phone asynchronously; the bounded wait fails the test if the
        // session never holds two people.
        assertTrue(phone.waitUntil(() -> BillSplitSession.INSTANCE.people.size() == 2, 10000));

        // Two nexts lead to the screen with the payment action; Venmo is chosen as the method
        // before the recipient.
        tap(bill, R.id.action_button_next);
        tap(phone.top(), R.id.action_button_next);
        tap(phone.top(), R.id.action_payment);
        Activity payment = phone.top();
        assertEquals(PaymentActivity.class, payment.getClass());
        tap(payment, R.id.payment_method_venmo);
        chooseDee(payment);
        return payment;
    }

    private void chooseDee(Activity payment) {
        ListView recipients = payment.findViewById(R.id.recipients_list);
        // The joined person is the only row, labelled with their Venmo username in parentheses.
        assertEquals("Dee (dee)", text(recipients.getChildAt(0), R.id.name));
        recipients.performItemClick(recipients.getChildAt(0), 0, 0);
        phone.settle();
    }

    private Activity payOpensSignIn(Activity payment) {
        tap(payment, R.id.button_pay);
        assertEquals(VenmoAuthActivity.class, phone.top().getClass());
        return phone.top();
    }

    /** The sign-in page that the activity loaded, signed in as this user: where it redirects. */
    private String signIn(Activity auth, String username) throws Exception {
        // The shadow keeps the last URL the activity loaded; appending a username has the server
        // sign in that user and answer with the redirect the page would follow.
        return location(shadowOf((WebView) auth.findViewById(R.id.webview)).getLastLoadedUrl() + "&username=" + username);
    }

    /** The page's redirect, as the WebView hands it to its client. */
    private void redirect(Activity auth, String url) {
        WebView web = auth.findViewById(R.id.webview);
        // True means the client consumed the URL instead of loading it, which is how the activity
        // receives the code or error.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        phone.settle();
    }

    private static String location(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so the 302 and its Location header can be read; any other
        // status fails the calling test.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
