/*
 * Base activity for the bill screens, tying the shared BillSplitSession to a PollingManager and to
 * the status bar. onCreate restores the static lastActiveTime from saved state, creates the
 * PollingManager with this activity as its listener, and reloads the session from preferences.
 * onStart exits the bill when no bill screen has been active for an hour, then binds the status
 * bar that onModeChanged and onResume update. onPause stops polling and may push;
 * onSaveInstanceState and onStop stamp lastActiveTime, which every bill screen in the process
 * shares. Once exitBill runs, isExiting freezes the stamp and blocks polling for that instance.
 */
package com.synonia.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.synonia.tab.ui.CrashlyticsLogger;
import com.synonia.tab.views.StatusBarView;

/**
 * Base for the bill screens: keeps the bill in sync through a PollingManager,
 * shows the connection state in the status bar and exits the bill once the
 * session has timed out.
 */
public class BaseBillActivity extends BaseDialogActivity
        implements PollingManager.PollingListener {

    private static final String TAG = BaseBillActivity.class.getSimpleName();

    /**
     * Time the bill was last active; used to time out the session.
     */
    private static long lastActiveTime = 0;

    /**
     * Inactivity after which the bill is exited.
     */
    private static final long SESSION_TIMEOUT = 60*60*1000;

    /**
     * Created in onCreate, so the callbacks that use it depend on onCreate having run.
     */
    private PollingManager pollingManager;
    private StatusBarView statusBar;
    /**
     * Per instance and never cleared, so a screen that has started exiting stays in that state.
     */
    private boolean isExiting;

    @Override
    public void onModeChanged(int newStatus) {

        // statusBar is bound only in onStart, so mode changes that arrive earlier are dropped.
        if (statusBar == null) {
            return;
        }

        // Each PollingManager state maps to one look of the status bar; other states leave it as
        // it is.
        switch (newStatus) {
        case PollingManager.STATE_CONNECTED:

            statusBar.hide();
            break;

        case PollingManager.STATE_OFFLINE:
            statusBar.showLost(true);
            break;

        case PollingManager.STATE_NETWORK_ERROR:
            statusBar.showDodgy();
            break;

        default:
            break;
        }
    }

    /**
     * Zero means no stamp (a fresh process or a reset timer) and never expires; a stamp taken at
     * 12:00 is expired at 13:01, since 3,660,000 ms exceeds 3,600,000.
     */
    private boolean isSessionExpired() {
        boolean expired = (lastActiveTime > 0
                && System.currentTimeMillis() - lastActiveTime > SESSION_TIMEOUT);
        return expired;
    }

    /**
     * After a reset, isSessionExpired and isBillRestored both answer false until a bill screen
     * stops or saves its state again.
     */
    public static void resetSessionTimer() {
        lastActiveTime = 0;
    }

    private void recordActiveTime() {
        // Once exiting, the time is not refreshed, so the later onSaveInstanceState and onStop
        // calls keep the old value.
        if (!isExiting) {
            lastActiveTime = System.currentTimeMillis();
        }
    }

    /**
     * Starting CameraActivity with CLEAR_TOP removes the bill screens, which then pass through
     * onPause and onStop with isExiting already set.
     */
    protected void exitBill() {
        // Set first so that resumeTracking and recordActiveTime do nothing while the bill is being
        // left.
        isExiting = true;
        clearDialogQueue();
        BillSplitSession session = BillSplitSession.INSTANCE;
        session.setCurrentScreen(0);
        // Only the owner's pending flag is cleared; a joiner's stays as it was.
        if (session.isOwner()) { session.syncPending = false; }
        Intent homeIntent = new Intent(this, CameraActivity.class);
        // CLEAR_TOP returns to an existing CameraActivity and removes the bill screens above it.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        CrashlyticsLogger.logMessage("Exited bill");
    }

    /**
     * An empty bill always gets the "will not save" message, whatever the network; otherwise the
     * choice rests on the current connection.
     */
    public String getSaveStatusMessage() {
        String message;
        TabApplication appContext = (TabApplication) getApplication();

        if(isBillEmpty()){
            message = getResources().getString(R.string.bill_will_not_save);
        } else {
            message = appContext.isNetworkConnected()
                    ? getResources().getString(R.string.bill_will_save)
                    : getResources().getString(R.string.bill_may_not_save);
        }
        return message;
    }

    protected boolean isBillEmpty () {
        BillSplitSession session = BillSplitSession.INSTANCE;
        // "Empty" means the server has not yet given the bill an id, not that it has no items.
        return !session.hasBillSplitId();
    }

    protected boolean isBillPending() {
        BillSplitSession session = BillSplitSession.INSTANCE;
        return session.syncPending;
    }

    protected boolean isBillRestored() {
        // True once any bill screen in this process has stamped a time or restored one from saved
        // state.
        return lastActiveTime > 0;
    }

    protected void onBillChanged() {
        // Asks the PollingManager to send the changed bill to the server.
        pollingManager.requestPush();
    }

    protected void resumeTracking() {

        if (isExiting) {
            return;
        }

        // Polling runs only for a bill that has a split id and is pending.
        if (!isBillEmpty() && isBillPending()) {
            pollingManager.startPolling();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the time if the static field has been reset, for example after the process
            // was recreated; a newer time from another bill screen stays.
            lastActiveTime = Math.max(lastActiveTime, savedInstanceState.getLong("bill_last_active_timestamp", 0L));
        }

        TabApplication tabApp = (TabApplication) getApplication();
        // This activity is the listener, so onModeChanged and onDataUpdated receive the manager's
        // callbacks.
        pollingManager = new PollingManager(tabApp,this);

        BillSplitSession session = BillSplitSession.INSTANCE;
        Context context = getApplicationContext();
        // Each bill screen reloads the shared session from preferences on creation, which replaces
        // the in-memory fields with the saved copy.
        session.load(context);
    }

    @Override
    public void onPause() {
        // Polling stops before the push, so the two do not run together.
        pollingManager.stopPolling();

        BillSplitSession session = BillSplitSession.INSTANCE;
        boolean isPending = isBillPending();
        // A push needs a non-pending, non-empty bill and a current person.
        if (!isPending && !isBillEmpty() && session.getCurrentPerson() != null) {
            pollingManager.pushNow();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        TabApplication appContext = (TabApplication) getApplication();

        // The offline warning is shown only when the network is down and the bill already has an
        // id.
        boolean offlineAlarmSuppressed = appContext.isNetworkConnected() || isBillEmpty();
        if (!offlineAlarmSuppressed && statusBar != null) {
            statusBar.showLost(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        recordActiveTime();
        // The key must match the one that onCreate reads back.
        outState.putLong("bill_last_active_timestamp", lastActiveTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The expiry check runs before the status bar is bound. An expired session still binds it
        // while the exit is under way.
        if (isSessionExpired()) {
            // exitBill only starts the home activity, so this onStart still runs to the end.
            exitBill();
        }

        // Establish status bar.
        statusBar = (StatusBarView) findViewById(R.id.status_bar);

        // Match the status bar to the corner cutout.
        if (statusBar != null) {
            statusBar.setMatchingCornerImageView((ImageView) findViewById(R.id.corner_cutout));
        }
    }

    @Override
    public void onStop() {

        if (statusBar != null) {
            // Hidden on stop; on the next onResume an offline bill with an id shows the warning
            // again.
            statusBar.hide();

        }
        // Stamped on stop, so the hour counts from the moment a bill screen last left the
        // foreground.
        recordActiveTime();
        super.onStop();
    }

    @Override
    public void onDataUpdated() {
    }

    @Override
    public void onPositiveClick(int dialogTitle) {
        super.onPositiveClick(dialogTitle);
        // Confirming the service-down dialog leaves the bill.
        if (dialogTitle == R.string.dialog_service_down) {
            exitBill();
        }
    }

}
