package com.allator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserRegLoginLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Dispatcher;
import stubserver.StubServer;

/**
 * Base of the data-job tests: the stub server in-process as the app's server, and the app's first
 * start on this device (its database and a new local user row, as MainActivity.init makes them).
 */
@RunWith(RobolectricTestRunner.class)
// the data layer needs no more than Application (the manifest's BaseApplication comes with the UI)
@Config(application = android.app.Application.class)
public abstract class JobTest {

    protected StubServer server;
    protected Context context;

    @Before
    public void startApp() {
        server = StubServer.start();
        System.setProperty(ConnectionManager.SERVER_PROPERTY, server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // Robolectric leaves ANDROID_ID null; the app keys its user row by it
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        DaoUtils.initDataBaseHelper(context);
        UserInfo user = new UserInfo();
        user.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        DaoUtils.createOrUpdateUserInfo(user);
        user.setStaticFields();
    }

    @After
    public void stopApp() throws InterruptedException {
        // cancelled calls still report their failure: let them end before the next test listens
        Dispatcher calls = ConnectionManager.getClient().dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            ConnectionManager.cancel();
            Thread.sleep(10);
        }
        server.stop();
        DaoUtils.releaseDataBaseHelper();
    }

    /**
     * Runs the job, then idles the main looper (where local broadcasts are delivered) until every
     * action has been broadcast, at most 30 s. Returns the intents by action.
     */
    protected Map<String, Intent> await(Runnable job, ActionsEnum... actions) {
        Map<String, Intent> got = new HashMap<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.put(intent.getAction(), intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (ActionsEnum action : actions) filter.addAction(action.name());
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, filter);
        try {
            job.run();
            for (long end = System.currentTimeMillis() + 30_000; got.size() < actions.length && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            manager.unregisterReceiver(receiver);
        }
        for (ActionsEnum action : actions) assertTrue(action + " not broadcast", got.containsKey(action.name()));
        return got;
    }

    /** Waits for the calls that broadcast nothing (adding a like or dislike) to end. */
    protected static void settle() throws InterruptedException {
        Dispatcher calls = ConnectionManager.getClient().dispatcher();
        while (calls.runningCallsCount() > 0) Thread.sleep(10);
    }

    /** The text of the error dialog the job asks for. */
    protected String alert(Runnable job) {
        return await(job, ActionsEnum.Alert).get(ActionsEnum.Alert.name()).getStringExtra("text");
    }

    /** Registration, then login with the code the server "sent" by SMS. */
    protected void login(long msisdn) {
        UserRegLoginLoader loader = new UserRegLoginLoader(context);
        await(() -> loader.register("Тест", msisdn), ActionsEnum.Register);
        await(() -> loader.login(msisdn, server.lastSmsCode(msisdn)), ActionsEnum.Login);
    }
}
