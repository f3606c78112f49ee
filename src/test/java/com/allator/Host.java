package com.allator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allator.beans.Favorite;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.TutorialActivity;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import stubserver.StubServer;

/**
 * Plays the Android host for the app under Robolectric, against the stub server as the app's
 * server: it starts the activities and services the app asks the system for, keeps the activity
 * back stack (MainActivity is singleTask, so it gets onNewIntent), and lets the main looper and
 * its clock run while the app talks to the server.
 */
public class Host {

    public final StubServer server = StubServer.start();
    public final Application app = RuntimeEnvironment.getApplication();
    private Bitmap frame;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents for other apps (browser, dialer, camera...): the host only notes them. */
    public final List<Intent> outside = new ArrayList<>();

    public Host() {
        // a new process: no database helper or session left from an earlier app in this JVM
        DaoUtils.releaseDataBaseHelper();
        new UserInfo().setStaticFields();
        // nor FileProvider's roots, which name the earlier test's files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        System.setProperty(ConnectionManager.SERVER_PROPERTY, server.baseUrl());
        // a device has an ANDROID_ID, Robolectric leaves it null; the app keys its user by it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * The first start as a user makes it: from the launcher past the tutorial (once the guest id
     * came) to the Presents tab, with the start's loads done (places, offers, no call running, the
     * bonuses shown), the favourites intro taken as skipped.
     */
    public MainActivity startApp() {
        launch();
        if (!runUntil(() -> top() instanceof TutorialActivity && UserInfo.GUEST_ID != 0, 60_000)) throw new AssertionError("no tutorial");
        top().findViewById(R.id.textViewPass).performClick();
        if (!runUntil(() -> {
            Status status = top() instanceof MainActivity ? DaoUtils.readStatus() : null;
            Dispatcher calls = ConnectionManager.getClient().dispatcher();
            return status != null && status.isPlacesUpdatedDone() && status.isOffersUpdatedDone()
                    && calls.runningCallsCount() + calls.queuedCallsCount() == 0 && bonusesShown();
        }, 60_000)) throw new AssertionError("no Presents tab");
        // this user has skipped the favourites intro (StartTest goes through it): the returns to
        // MainActivity that the tests make don't open it (DaoUtils' status writes hold its lock)
        synchronized (DaoUtils.class) {
            Status status = DaoUtils.readStatus();
            status.setHideMaster(true);
            DaoUtils.writeStatus(status);
        }
        return (MainActivity) top();
    }

    /** The Presents tab on top: its list shows the bonuses (more than its header), the splash gone. */
    public boolean bonusesShown() {
        if (!(top() instanceof MainActivity)) return false;
        RecyclerView list = top().findViewById(R.id.recyclerViewBonuses);
        return list != null && list.isShown() && list.getChildCount() > 1
                && top().findViewById(R.id.splashLayout).getVisibility() != View.VISIBLE;
    }

    /** The activity on top of the back stack. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app until the condition holds (or the time is up); says whether it holds. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
            if (done.getAsBoolean()) return true;
            sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Runs the app for a while. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the job and lets the app run until it broadcasts the action (at most millis); its intent. */
    public Intent await(Runnable job, ActionsEnum action, long millis) {
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action.name()));
        job.run();
        boolean done = runUntil(() -> got[0] != null, millis);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue(action + " not broadcast", done);
        return got[0];
    }

    /** One turn: what the app started, what finished, 20 ms of the main looper's clock, a frame. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) start(intent);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // a frame drawn, as a device draws them: drawing runs the views' scroll animations (drawers)
        View window = stack.isEmpty() ? null : top().getWindow().getDecorView();
        if (window != null && window.getWidth() > 0) {
            if (frame == null) frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(frame));
        }
    }

    /** The last frame drawn of the top activity's window. */
    public Bitmap frame() {
        step();
        return frame;
    }

    /**
     * Lets the app's last work end (the network quiet for a while: MainActivity checks for updates
     * on every return to it), then closes every activity, the server and the database.
     */
    public void close() {
        Dispatcher calls = ConnectionManager.getClient().dispatcher();
        int[] quiet = {0};
        runUntil(() -> (calls.runningCallsCount() + calls.queuedCallsCount() > 0 || serviceWorking() ? quiet[0] = 0 : ++quiet[0]) > 50, 60_000);
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        ConnectionManager.cancel();
        server.stop();
        DaoUtils.releaseDataBaseHelper();
    }

    /** A thread of AppmallService's update check is still on its way (waiting for a broadcast). */
    private static boolean serviceWorking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(AppmallService.class.getName())) return true;
            }
        }
        return false;
    }

    /** The texts a user sees on the top activity's window: shown texts, and hints of empty fields. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Clicks the first shown view on the top screen with exactly this text, then takes a step. */
    public void click(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        step();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The favourites' place ids, sorted. */
    public static List<Integer> ids(List<Favorite> favorites) {
        List<Integer> ids = new ArrayList<>();
        for (Favorite favorite : favorites) ids.add(favorite.getId());
        ids.sort(null);
        return ids;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.toString().trim().length() > 0) texts.add(shown.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private Activity start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return null;
        }
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass().getName().equals(name) && singleTask(name)) {
                while (stack.peek() != controller) stack.pop().pause().stop().destroy();
                controller.newIntent(intent);
                if (!controller.get().isFinishing()) controller.restart().resume();
                return controller.get();
            }
        }
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name), intent).setup();
        stack.push(controller);
        return controller.get();
    }

    private boolean singleTask(String name) {
        try {
            return app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, name), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
