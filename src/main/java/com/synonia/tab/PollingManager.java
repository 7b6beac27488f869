/*
 * Keeps a bill session in step with the server by repeatedly pulling its state and periodically
 * pushing a payload of counters, all scheduled on one Handler and sent through the app's Volley
 * queue. startPolling registers a connectivity receiver and begins polling. Losing the network
 * stops pushes and pulls, and regaining it resumes them. Pulls run either as long polling, where
 * each response or error in that mode issues the next request at once, or as short polling on a
 * timer. BackoffTracker counts errors among the last five outcomes: at three it switches long
 * polling to short, and a later good response switches back when long is configured. Stopping
 * sends a final push and saves the counters into the session so the next resume continues from
 * them.
 */
package com.synonia.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.synonia.tab.api.ApiUrls;
import com.synonia.tab.request.BillsplitErrorListener;
import com.synonia.tab.request.BillsplitJsonRequest;
import com.synonia.tab.ui.ElapsedClock;

public class PollingManager {

    // --- Poll modes
    public static final int NOT_POLLING = 0;
    private static final int SHORT_POLLING = 1;
    public static final int LONG_POLLING = 2;

    // --- Connection states reported to the listener
    static final int STATE_CONNECTED = 0;
    static final int STATE_NETWORK_ERROR = 1;
    static final int STATE_OFFLINE = 2;

    // --- Indexes into the polling settings
    private static final int SETTING_POLLING_METHOD = 0;
    private static final int SETTING_SHORT_POLLING_INTERVAL = 1;
    private static final int SETTING_PUSH_INTERVAL = 3;

    private static final String REQTAG_PULL = "BillsplitJsonObjectRequestPull";
    private static final String REQTAG_PUSH = "BillsplitJsonObjectRequestPush";

    public static interface PollingListener {
        public void onModeChanged(int state);
        public void onDataUpdated();
    }

    /**
     * A sliding window of the last five request outcomes, seeded with five non-errors. For
     * example, error, error, response, error gives [F,T,T,F,T], which counts three errors and so
     * is throttled.
     */
    private class BackoffTracker {
        private final int ERROR_WINDOW_SIZE = 5;
        private final int ERROR_WINDOW_THRESHOLD = 3;
        private BoolWindow errorWindow;
        private int lastState;

        private BackoffTracker() {
            errorWindow = new BoolWindow();
            // Starts at -1 so that the first state reported, whatever it is, counts as a change.
            lastState = -1;
        }

        public boolean isThrottled() {
            return (errorWindow.countTrue() >= ERROR_WINDOW_THRESHOLD);
        }

        /**
         * Records the state even when it has not changed, and returns true only on a transition,
         * so listeners hear each state once.
         */
        public boolean changeState(int state) {
            boolean changed = (state != lastState);
            lastState = state;
            return changed;
        }

        /**
         * Dropping the oldest entry before adding keeps the window at exactly five entries.
         */
        public void recordError() {
            errorWindow.remove(0);
            errorWindow.add(true);
        }

        public void recordResponse() {
            errorWindow.remove(0);
            errorWindow.add(false);
        }

        public void reset() {
            // Clears the error history but not lastState, so a resume reports CONNECTED only if
            // another state was reported last.
            errorWindow = new BoolWindow();
        }

        private class BoolWindow extends ArrayList<Boolean> {
            public BoolWindow() {
                super();
                for (int i = 0; i < ERROR_WINDOW_SIZE; i++) {
                    add(false);
                }
            }

            public int countTrue() {
                int count = 0;
                Iterator<Boolean> it = this.iterator();

                while (it.hasNext()) {
                    Boolean b = it.next();
                    if (b) count++;
                }

                return count;
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            // stopPushPolling also stops pulling. resumePolling returns at once if polling is
            // already active, so repeated connect broadcasts start nothing twice.
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!app.isNetworkConnected()) {
                    stopPushPolling();
                    if (backoff.changeState(STATE_OFFLINE))
                        listener.onModeChanged(STATE_OFFLINE);
                } else {
                    resumePolling();
                    if (backoff.changeState(STATE_CONNECTED))
                        listener.onModeChanged(STATE_CONNECTED);
                }
            }
        }
    }

    private class PullErrorListener extends BillsplitErrorListener {
        @Override
        public void onUnknownError() {
            // In long mode, each error immediately issues another pull until three errors build
            // up. At that point startShortPolling changes pollMode, so the re-pull check below
            // fails and the timer takes over.
            backoff.recordError();

            if (backoff.isThrottled()) {
                if (backoff.changeState(STATE_NETWORK_ERROR))
                    listener.onModeChanged(STATE_NETWORK_ERROR);
                if (pollMode == LONG_POLLING)
                    startShortPolling();
            }

            if (pollMode == LONG_POLLING)
                pullUpdate();
        }
    }

    private class PullResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject receivedJson) {
            backoff.recordResponse();

            // --- Process received pull update data
            try {
                BillSplitSession currentSession = BillSplitSession.INSTANCE;

                currentSession.syncPending = receivedJson.getBoolean("active");

                JSONArray jsonPeople = receivedJson.getJSONArray("people");
                JSONArray jsonItems = receivedJson.getJSONArray("items");
                currentSession.mergeRemoteUpdate(jsonPeople, jsonItems);

                // Every key read here is required. A missing key skips the remaining steps and
                // onDataUpdated, although the people and items merge has already taken effect.
                if (!currentSession.isOwner()) {
                    JSONArray jsonBirthdayPeople = receivedJson.getJSONArray("birthday_people");
                    currentSession.applyBirthdayPeople(jsonBirthdayPeople);
                    currentSession.totals = new BillAmounts(receivedJson.getJSONObject("other_amounts"));
                }

                currentSession.lastPullUpdate = receivedJson.getString("last_updated");

                listener.onDataUpdated();
            } catch (JSONException ex) {
            }

            // pollMode is still short when stopPullPolling runs on this path, so switching back to
            // long also sends a one-off push and writes the counters to the session.
            if (pollMode == LONG_POLLING)
                pullUpdate();
            else if (!backoff.isThrottled() && pollingMethod == LONG_POLLING) {
                stopPullPolling();
                startLongPolling();
            }

            if (!backoff.isThrottled() && backoff.changeState(STATE_CONNECTED))
                listener.onModeChanged(STATE_CONNECTED);
        }

    }

    private class PushErrorListener extends BillsplitErrorListener {
        @Override
        public void onUnknownError() {
            backoff.recordError();
            if (backoff.isThrottled()) {
                if (backoff.changeState(STATE_NETWORK_ERROR))
                    listener.onModeChanged(STATE_NETWORK_ERROR);
            }
            // Marks the push as pending so the next push tick sends it again.
            pushPending = true;
        }
    }

    private class PushResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject receivedJson) {
            backoff.recordResponse();
            if (!backoff.isThrottled() && backoff.changeState(STATE_CONNECTED))
                listener.onModeChanged(STATE_CONNECTED);
        }

    }

    private BackoffTracker backoff;
    private ConnectivityReceiver connectivityReceiver;
    private TabApplication app;
    private RequestQueue requestQueue;
    private AnalyticsBuilder payloadBuilder;
    private Handler handler;
    private Runnable shortPollRunnable;
    private Runnable longPollRunnable;
    private Runnable pushRunnable;
    private final PollingListener listener;
    private int pollMode;
    private final int pollingMethod;
    private final int shortPollIntervalMs;
    private final int pushIntervalMs;
    private boolean pushPending;

    private float startElapsed;
    private float savedOffset;

    private long startTimeMillis;
    private int savedSeconds;

    public PollingManager(final TabApplication tabApp, PollingListener pollingListener) {
        // The no-argument Handler binds to the calling thread's Looper, so every runnable here
        // runs on the thread that built this object.
        handler = new Handler();
        pollMode = NOT_POLLING;
        pushPending = false;

        startElapsed = 0;
        savedOffset = 0;
        startTimeMillis = 0;
        savedSeconds = 0;

        app = tabApp;
        requestQueue = app.getRequestQueue();
        payloadBuilder = new AnalyticsBuilder(app.getApplicationContext());
        listener = pollingListener;
        backoff = new BackoffTracker();

        // The intervals are given in seconds, so "2.5" becomes 2500 ms. Any method other than
        // "long" means short polling.
        String[] pollingSettings = PrefsStore.INSTANCE.getPollingSettings(app.getApplicationContext());
        pollingMethod = (pollingSettings[SETTING_POLLING_METHOD].equals("long"))
                ? LONG_POLLING
                : SHORT_POLLING;

        shortPollIntervalMs = Math.round(Float.parseFloat(pollingSettings[SETTING_SHORT_POLLING_INTERVAL]) * 1000f);
        pushIntervalMs = Math.round(Float.parseFloat(pollingSettings[SETTING_PUSH_INTERVAL]) * 1000f);
    }

    private void pullUpdate() {
        Request<JSONObject> req = new BillsplitJsonRequest(ApiUrls.getBillSplitItemUrl(BillSplitSession.INSTANCE.billSplitId),
                null, pollMode, new PullResponseListener(), new PullErrorListener());
        req.setTag(REQTAG_PULL);
        requestQueue.add(req);
    }

    private void pushUpdate() {
        Request<JSONObject> req = new BillsplitJsonRequest(Request.Method.PUT, ApiUrls.getBillSplitItemUrl(BillSplitSession.INSTANCE.billSplitId),
                payloadBuilder.buildAnalyticsPayload(getPendingAmount(), getPendingSeconds()),
                new PushResponseListener(), new PushErrorListener());
        req.setTag(REQTAG_PUSH);
        requestQueue.add(req);
    }

    /**
     * Returns early if polling is already running. Otherwise it takes fresh start readings and
     * carries over the counters saved in the session, so totals keep accumulating across stops and
     * resumes.
     */
    private void resumePolling() {
        if (isPollingActive())
            return;

        backoff.reset();

        // --- Push elapsed time
        startElapsed = ElapsedClock.elapsedSeconds(app.getApplicationContext());
        startTimeMillis = new Date().getTime();

        BillSplitSession session = BillSplitSession.INSTANCE;
        if (session.hasPollingDuration()) {
            savedOffset = Float.parseFloat(session.runningBatteryDelta);
            savedSeconds = session.runningPollingDuration;
        } else {
            savedOffset = 0f;
            savedSeconds = 0;
        }

        // Set before the push runnable is posted, so its first run, which happens right away,
        // always sends.
        pushPending = true;

        // --- Start push interval
        pushRunnable = new Runnable() {
            @Override
            public void run() {
                // Sends only when something asked for a push since the last tick, then clears the
                // flag and schedules the next tick pushIntervalMs later.
                if (pushPending) {
                    pushUpdate();
                }
                pushPending = false;
                handler.postDelayed(pushRunnable, pushIntervalMs);
            }
        };
        handler.post(pushRunnable);

        if (pollingMethod == LONG_POLLING)
            startLongPolling();
        else
            startShortPolling();
    }

    /**
     * Sends immediately, whatever the pending flag says and without waiting for the next push
     * tick.
     */
    public void pushNow() {
        pushUpdate();
    }

    public void requestPush() {
        pushPending = true;
    }

    private void startLongPolling() {
        pollMode = LONG_POLLING;
        // Posted once. Later pulls are chained from the pull listeners rather than from a timer.
        longPollRunnable = new Runnable() {
            @Override
            public void run() {
                pullUpdate();
            }
        };
        handler.post(longPollRunnable);
    }

    private void startShortPolling() {
        pollMode = SHORT_POLLING;
        // Reschedules itself on every run and issues a pull each time, whether or not the previous
        // pull has answered.
        shortPollRunnable = new Runnable() {
            @Override
            public void run() {
                pullUpdate();
                handler.postDelayed(shortPollRunnable, shortPollIntervalMs);
            }
        };
        handler.post(shortPollRunnable);
    }

    private void saveElapsed() {
        BillSplitSession session = BillSplitSession.INSTANCE;
        session.runningBatteryDelta = String.valueOf(getPendingAmount());
        session.runningPollingDuration = getPendingSeconds();
    }

    private float getPendingAmount() {
        if (!isPollingActive())
            return 0f;

        float nowElapsed = ElapsedClock.elapsedSeconds(app.getApplicationContext());
        // For example, a start reading of 100, a current reading of 94 and a saved offset of 3
        // give 9.
        return startElapsed - nowElapsed + savedOffset;
    }

    private int getPendingSeconds() {
        if (!isPollingActive())
            return 0;

        long nowMillis = new Date().getTime();
        // The division is integer division on longs, so partial seconds are truncated before
        // Math.round: 125,900 ms plus 40 saved seconds gives 165.
        return Math.round((nowMillis - startTimeMillis) / 1000L) + savedSeconds;
    }

    private boolean isPollingActive() {
        return pollMode != NOT_POLLING;
    }

    /**
     * This request has no tag, so cancelAll(REQTAG_PUSH) does not cancel it, and both of its
     * listeners ignore the outcome.
     */
    private void sendOneOffPush() {
        BillsplitJsonRequest req = new BillsplitJsonRequest(Request.Method.PUT,
                ApiUrls.getBillSplitItemUrl(BillSplitSession.INSTANCE.billSplitId),
                payloadBuilder.buildAnalyticsPayload(getPendingAmount(), getPendingSeconds()),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject receivedJson) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        requestQueue.add(req);
    }

    private void stopPushPolling() {
        // Cancels tagged pushes first, then stops pulling. Stopping the pull sends the untagged
        // one-off push, which therefore survives this cancel.
        handler.removeCallbacks(pushRunnable);
        requestQueue.cancelAll(REQTAG_PUSH);
        stopPullPolling();
    }

    /**
     * sendOneOffPush and saveElapsed must run before pollMode is cleared. Once it is NOT_POLLING,
     * getPendingAmount and getPendingSeconds return 0, so polling that has already stopped keeps
     * the counters it saved.
     */
    private void stopPullPolling() {
        // Only the short-poll runnable is ever pending. Long polling is stopped by cancelling its
        // in-flight pull, since Volley does not deliver results for cancelled requests, so that
        // request's listeners never issue the next pull.
        handler.removeCallbacks(shortPollRunnable);
        requestQueue.cancelAll(REQTAG_PULL);
        if (isPollingActive()) {
            sendOneOffPush();
            saveElapsed();
        }
        pollMode = NOT_POLLING;
    }

    public void startPolling() {
        // The receiver field serves as the started flag, so a repeated call changes nothing.
        if (isReceiverRegistered())
            return;

        // --- Register to receive connectivity changes
        connectivityReceiver = new ConnectivityReceiver();
        app.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        resumePolling();
    }

    public void stopPolling() {
        if (!isReceiverRegistered())
            return;

        stopPushPolling();

        // --- Stop listening for connectivity changes
        try {
            // An IllegalArgumentException from unregistering is ignored. The field is then cleared
            // so that startPolling can register again.
            app.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ex) {
        }

        connectivityReceiver = null;
    }

    public boolean isReceiverRegistered() {
        return connectivityReceiver != null;
    }

}
