/*
 * Keeps an Android back stack of Robolectric ActivityControllers: stack holds them from bottom to
 * top, stopped records which ones have been stopped, and resumed names the one in front. Every
 * public action ends in settle. settle idles the main looper and calls followTop again and again,
 * so screens that were started get pushed and screens that are finishing get removed, until
 * nothing changes. It then waits for the counted Volley requests. push pauses the front screen,
 * builds and sets up the new one, and stops whatever it hides. show and remove undo those states
 * in reverse. The request counter is fed by a listener that the constructor registers, so it sees
 * only requests queued after a Phone exists.
 */
package com.synonia.tab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.BillServer;

/**
 * The host's part of a phone under Robolectric: it launches the manifest's launcher activity,
 * starts each activity that a screen starts, finishes and returns results as the system would,
 * and waits for the app's network requests to come back.
 */
public class Phone {

    /**
     * Requests carrying this tag are never counted in requestsInFlight, so settle never waits on
     * them.
     */
    private static final String PULL_TAG = "BillsplitJsonObjectRequestPull";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers from bottom to top; the last element is the screen in front, the one top()
     * reads.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers that have had stop() and not yet restart or destroy. Set add and remove report
     * whether anything changed, which keeps each stop or restart from being called twice.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /**
     * The controller last resumed, or null once it has been removed. It is paused before another
     * screen is pushed or resumed.
     */
    private ActivityController<? extends Activity> resumed;
    /**
     * Queued minus finished non-pull requests. It is atomic so that the listener can update it
     * from whichever thread Volley calls it on.
     */
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    /** Called with each activity once it is on the screen. */
    public Consumer<Activity> onShown = activity -> {};

    /**
     * Seeds ANDROID_ID only when it is unset, so a value that a test or an earlier Phone stored
     * survives. It then hooks the counter onto the app's request queue, which needs the
     * Application to be a TabApplication.
     */
    public Phone() {
        // A phone has a device id (Robolectric leaves it unset); the app registers with it.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a2c81d0b94e57");
        }
        ((TabApplication) app).getRequestQueue().addRequestEventListener((request, event) -> {
            // A pull may be a long poll, which the server holds open until the bill changes.
            if (PULL_TAG.equals(request.getTag())) return;
            // A request counts from queued to finished. If a request was queued before this
            // listener existed, its finish drives the count below zero, and settle treats that as
            // idle.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requestsInFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestsInFlight.decrementAndGet();
        });
    }

    /** Opens the launcher activity, as tapping the app's icon does, and follows what it starts. */
    public Activity launch() {
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity. start then
        // pushes it and settles through whatever it starts at once.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens an activity for an intent sent from outside the app, such as a link. */
    public Activity start(Intent intent) {
        // NEW_TASK is added as an intent sent from outside any activity carries it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code -1 and no caller: the new screen has no calling activity, so its result is
        // never delivered when it finishes.
        push(intent, -1, null);
        return settle();
    }

    public Activity top() {
        // Null on an empty stack, for example after back() finishes the last screen.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Presses the back button on the top screen. */
    public Activity back() {
        // Whatever the activity does on back, such as finishing itself, reaches the stack only
        // when followTop runs inside settle.
        top().onBackPressed();
        return settle();
    }

    /** The home button, then the app's icon: every screen stops, and those that show start again. */
    public Activity leaveAndReturn() {
        // The front screen is paused before any stop, and stopping runs from the top down, as the
        // system orders it.
        if (resumed != null) resumed.pause();
        for (int i = stack.size() - 1; i >= 0; i--) {
            // stopped.add is false for screens already stopped under an opaque one, so no screen
            // is stopped twice.
            if (stopped.add(stack.get(i))) stack.get(i).stop();
        }
        // show restarts the top screen and any screens seen through translucent ones, then resumes
        // the top.
        show(stack.get(stack.size() - 1));
        return settle();
    }

    /** Lets time pass on the phone's clock, running what falls due. */
    public Activity waitFor(Duration duration) {
        // idleFor advances the paused main looper's clock and runs every task that falls due in
        // that span. A 30-minute wait therefore fires callbacks posted up to 30 minutes ahead,
        // instantly in real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return settle();
    }

    /** Runs the phone until the condition holds or the time (real milliseconds) is up. */
    public boolean waitUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, unlike waitFor's looper clock, because it bounds
        // waiting for real network replies. A call can overrun it by up to one settle's five
        // seconds.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            // The condition is checked only after a settle, so a true result means it held on a
            // settled phone.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            sleep(20);
        }
    }

    /** Starts the stand-in server from stubs/server where the app's api_base_url setting points. */
    public static BillServer startServer(Map<String, String> settings) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Only the port of api_base_url is used, so the app's requests reach the stub. StartApp
        // treats a BindException thrown from here as a server that is already running.
        return BillServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), settings);
    }

    /**
     * Runs the main thread until nothing is due, the app's requests have come back (at most five
     * seconds; pulls are not waited for: long polls stay open), and no activity is starting or finishing.
     */
    public Activity settle() {
        // Five seconds bounds only the wait for requests. Looper work and screen changes always
        // run to completion, because when followTop returns true the loop restarts before the
        // deadline is checked.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs every main-thread task that is due now, including response deliveries and any
            // startActivity calls they make.
            shadowOf(Looper.getMainLooper()).idle();
            // Each stack change can queue more work, so the looper is idled again before requests
            // are checked.
            if (followTop()) continue;
            if (requestsInFlight.get() <= 0 || System.currentTimeMillis() > deadline) break;
            // A short real sleep lets Volley's background threads make progress before the next
            // idle.
            sleep(20);
        }
        return top();
    }

    /**
     * Applies at most one pending change per call: first a screen started from the top one,
     * otherwise the highest finishing screen. It returns true whenever the stack changed, so
     * settle loops again.
     */
    private boolean followTop() {
        Activity top = top();
        if (top == null) return false;
        // Reading the entry consumes it, so each start is pushed once. A plain startActivity goes
        // through startActivityForResult with -1, which push treats as having no caller.
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null) {
            push(started.intent, started.requestCode, top);
            return true;
        }
        // Scans from the top and removes one finishing screen per call, so the indices stay valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> finished = stack.get(i);
            if (!finished.get().isFinishing()) continue;
            // Only the front screen leaving changes what shows; a finishing screen lower down is
            // just destroyed.
            boolean wasTop = i == stack.size() - 1;
            remove(i);
            if (wasTop && !stack.isEmpty()) {
                ShadowActivity shadow = shadowOf(finished.get());
                // push sets a calling activity only for request codes of 0 or more, so only those
                // screens hand back a result. receiveResult uses the intent the finished screen
                // was started with to find the request code, and passes its result code and data
                // to the new top.
                if (finished.get().getCallingActivity() != null) {
                    shadowOf(top()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                // Runs only when the front screen left: the screen now exposed restarts if it was
                // stopped and becomes resumed.
                show(stack.get(stack.size() - 1));
            }
            return true;
        }
        return false;
    }

    /**
     * Either reuses a matching screen under CLEAR_TOP with SINGLE_TOP, or builds a new controller
     * on top.
     */
    private void push(Intent intent, int requestCode, Activity caller) {
        Class<? extends Activity> type = activityClass(intent);
        // An intent that resolves to no loadable class starts nothing, and the stack is left as it
        // was.
        if (type == null) return;
        // CLEAR_TOP finds the highest screen of exactly the same class and destroys everything
        // above it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) remove(stack.size() - 1);
                    // Without SINGLE_TOP a (standard launch mode) activity is finished and created anew.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                        // Without SINGLE_TOP the matching screen is destroyed too, and the break
                        // falls through to create a fresh one on top.
                        remove(i);
                        break;
                    }
                    // With SINGLE_TOP the existing instance is kept: restarted if it was stopped,
                    // given the intent through onNewIntent, then resumed.
                    ActivityController<? extends Activity> target = stack.get(i);
                    if (stopped.remove(target)) target.restart();
                    target.newIntent(intent).resume();
                    resumed = target;
                    return;
                }
            }
        }
        // The old front screen is paused before the new one is created.
        if (resumed != null) resumed.pause();
        // buildActivity only instantiates; setup then runs create, start, postCreate, resume and
        // visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The new screen is marked as started for a result only when there is a request code of 0
        // or more and a caller; this later decides whether followTop delivers its result.
        if (requestCode >= 0 && caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        stack.add(controller);
        controller.setup();
        resumed = controller;
        // Runs what the new screen posted during setup, so that work is done before onShown sees
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        onShown.accept(controller.get());
        // What no longer shows is stopped: the screens below an opaque one. Below a screen whose
        // theme is translucent (an overlay), the screen stays paused, as the system leaves it.
        boolean covered = false;
        // Walking down from the top, covered turns true below the first opaque screen. For
        // example, with [A, B, C] where C is translucent and B is opaque, B stays paused and only
        // A is stopped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> under = stack.get(i);
            if (covered && stopped.add(under)) under.stop();
            covered |= !translucent(under.get());
        }
    }

    /** Brings an activity back to the front; the stopped screens that show again with it start again. */
    private void show(ActivityController<? extends Activity> controller) {
        // Restarts screens from the top down, up to and including the first opaque one, since
        // everything below it stays hidden. Both callers pass the top controller.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stopped.remove(stack.get(i))) stack.get(i).restart();
            if (!translucent(stack.get(i).get())) break;
        }
        controller.resume();
        resumed = controller;
    }

    private static boolean translucent(Activity activity) {
        // Reads android:windowIsTranslucent from the activity's theme; when the attribute is
        // absent the screen counts as opaque.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        try {
            return theme.getBoolean(0, false);
        } finally {
            // TypedArray instances are pooled and must be recycled after use.
            theme.recycle();
        }
    }

    /**
     * Tears a controller down in lifecycle order: pause only if it is the resumed one, stop only
     * if it is not already stopped, then destroy. No callback runs twice.
     */
    private void remove(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        if (controller == resumed) {
            controller.pause();
            resumed = null;
        }
        if (!stopped.remove(controller)) controller.stop();
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        // An explicit intent already names its class. An implicit one is resolved through the
        // package manager and made explicit in place, so the new controller and later CLEAR_TOP
        // comparisons see the concrete class.
        if (intent.getComponent() == null) {
            // An implicit intent, such as a link, goes where the manifests' intent filters send it.
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null) return null;
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        try {
            // The class is loaded by name in this JVM, so only activities on the classpath can be
            // started; for any other, push does nothing.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Draws the screen of an activity, as the phone shows it, into a PNG file and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        // The decor view is the whole window, so the capture includes the window background and
        // frame, not only the content view.
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out view, since createBitmap throws for a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A file that already has this name is overwritten.
        File file = new File("target/screens", name + ".png");
        // The result of mkdirs is not checked; it is false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
