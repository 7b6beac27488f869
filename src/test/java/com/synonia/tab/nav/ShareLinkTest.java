/*
 * Checks how share links and install referrers lead into a bill. A browsable link goes through
 * RouterActivity to CameraActivity with the share id in a params bundle, and the referrer
 * broadcast starts the camera the same way. ownersBill makes a bill on a second device so this
 * phone can only join it, and assertJoined checks it lands on BillActivity as a non-owner. route
 * and shareIdOf only inspect the started intent, without running a join.
 */
package com.synonia.tab.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.synonia.tab.BillActivity;
import com.synonia.tab.BillSplitSession;
import com.synonia.tab.CameraActivity;
import com.synonia.tab.HomeActivity;
import com.synonia.tab.Screens;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest extends Screens {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The owner's phone registers and creates a bill; answers its billsplit_id and share_id. */
    private JSONObject ownersBill() throws Exception {
        return new OtherPhone(server, "owner-phone").call("POST", "/billsplit", new JSONObject().put("internal", false));
    }

    /** Checks that the server's answer to the join opened that bill, as a joiner. */
    private void assertJoined(JSONObject bill) throws Exception {
        // waitFor answers the activity on top once the wait is over.
        Activity screen = phone.waitFor(Duration.ofSeconds(1));
        assertEquals(BillActivity.class, screen.getClass());
        assertEquals(bill.getString("billsplit_id"), BillSplitSession.INSTANCE.billSplitId);
        assertFalse(BillSplitSession.INSTANCE.isOwner());
    }

    /** Opens a link as a browser does. */
    private Activity open(String link) {
        // VIEW with the BROWSABLE category is the intent a browser sends for a link.
        return phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private Intent referrer(String value) {
        // Aimed at this package only; null leaves out the referrer extra altogether.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        return value == null ? broadcast : broadcast.putExtra("referrer", value);
    }

    @Test
    public void shareLinkOpensThatBillAsAJoiner() throws Exception {
        JSONObject bill = ownersBill();
        phone.launch();
        // The link arrives while the app runs; home comes up first, and the join then opens the
        // bill.
        Activity home = open("https://splitapp.example/share/" + bill.getString("share_id"));
        assertEquals(HomeActivity.class, home.getClass());
        assertJoined(bill);
    }

    @Test
    public void installReferrerJoinsTheBillOfItsShareId() throws Exception {
        JSONObject bill = ownersBill();
        // The referrer arrives URL-encoded: share_id%3D decodes to share_id=.
        app.sendBroadcast(referrer("share_id%3D" + bill.getString("share_id")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(app).getNextStartedActivity();
        // Cleared so later checks do not see this intent again.
        shadowOf(app).clearNextStartedActivities();
        phone.start(camera);
        assertJoined(bill);
    }

    /** The share params that RouterActivity hands the camera for a link, or null for none. */
    private Bundle route(String link) {
        Activity router = Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The router only forwards: it finishes itself and starts the camera with CLEAR_TOP for
        // every link, share or not.
        assertTrue(router.isFinishing());
        Intent camera = shadowOf(router).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return camera.getBundleExtra("extra_deeplink_params");
    }

    @Test
    public void deepLinkRouterRoutesShareLinksAndSendsOtherPathsToTheCamera() {
        // The first path segment matches regardless of letter case and segments after the id are
        // ignored, while the id keeps its case.
        assertEquals("Ab3x9", route("https://splitapp.example/SHARE/Ab3x9/x").getString("extra_deeplink_share_id"));
        assertTrue(route("https://splitapp.example/share").getBoolean("extra_deeplink_share_id_invalid"));
        // Any other path still opens the camera, but with no params bundle.
        assertNull(route("https://splitapp.example/menu/ab3x9"));

        // A link without an id ends on home with bill-not-found; no join is sent.
        Activity home = open("https://splitapp.example/share/");
        assertEquals("dialog_bill_not_found", title(home));
        // No joining dialog means no join was started.
        assertNull(home.getFragmentManager().findFragmentByTag("joiningdialog"));
    }

    /** The share id that the receiver opens for a referrer, or null when it opens nothing. */
    private String shareIdOf(Intent broadcast) {
        // Cleared first so a null means this broadcast started nothing.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(app).getNextStartedActivity();
        return camera == null ? null : camera.getBundleExtra("extra_deeplink_params").getString("extra_deeplink_share_id");
    }

    @Test
    public void installReferrerReceiverReadsShareIdFromTheDecodedReferrer() {
        // share_id is found among other parameters once %26 and %3D are decoded.
        assertEquals("ab3x9", shareIdOf(referrer("utm_source%3Dmail%26share_id%3Dab3x9")));
        assertNull(shareIdOf(referrer("utm_source%3Dmail")));
        // An id holding an equals sign gives null, not the part before it.
        assertNull(shareIdOf(referrer("share_id%3Dab%3D9")));
        assertNull(shareIdOf(referrer("utm_content%3D100%"))); // a stray percent sign: nothing to decode
        assertNull(shareIdOf(referrer(null)));
    }
}
