/*
 * Gives each test a fresh AudioCacheService, started and bound in @Before, plus a receiver that
 * records its broadcasts. send delivers a command to the bound service and idles the main looper.
 * runUntil loops: it idles, starts every service the code asked for, idles again and polls a
 * condition, because the helper IntentServices work on their own threads. @After unregisters the
 * recorder and destroys the AudioCacheService and every helper.
 */
package com.cyviria.radiomanelepro2018;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts AudioCacheService with action START and binds to it,
 * runs each service that the code starts with its intent (one instance a class, as Android keeps
 * one), idles the main looper, and records the service's AudioCache broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {
    /**
     * The prefix of every extra key the code uses.
     */
    static final String EXTRA = "com.cyviria.radiomanelepro2018.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in order of arrival; helper answers are not in the filter, so they
     * never appear here.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, holding one instance per service class, created on its first started
     * intent.
     */
    private final Map<String, Service> running = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increased for each delivered command, so every start id is new.
     */
    private int startId = 1;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() {
        IntentFilter filter = new IntentFilter();
        // Lists only AudioCacheService's own actions; the helpers' answers go to the service, not
        // to the recorder.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast." + action);
        }
        // Broadcasts carrying CATEGORY_DEFAULT, as AudioCacheSaver.answer adds, match only filters
        // that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Creates the service and starts it with START, as a startForegroundService would.
        controller = Robolectric.buildService(AudioCacheService.class, command("START")).create().startCommand(0, startId);
        // The binder is cast to ServiceBinder, so service is the very object controller.get()
        // returns, as the first AudioCacheServiceTest checks.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(command("START"))).getService();
    }

    @After
    public void stopAll() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        // Helpers started during the test are destroyed too, which ends their worker threads.
        for (Service started : running.values()) started.onDestroy();
    }

    static Intent command(String action) {
        return new Intent("com.cyviria.radiomanelepro2018.AudioCache.action." + action);
    }

    /**
     * Hands a command to the running AudioCacheService, as Android does for a startService.
     */
    void send(Intent command) {
        // Called directly, so the command runs at once on the test thread; idling then runs
        // whatever it posted to the main looper.
        service.onStartCommand(command, 0, ++startId);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the started services and idles the main looper until done holds, for 10 s at most.
     */
    @SuppressWarnings("unchecked")
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            // Hands over each intent the code passed to startService or startForegroundService,
            // once each and in order.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // As on Android, a class that is already running gets the intent as another
                // onStartCommand rather than as a new instance.
                if (!running.containsKey(name)) {
                    Class<Service> type = (Class<Service>) Class.forName(name);
                    running.put(name, Robolectric.buildService(type, intent).create().get());
                }
                // For an IntentService this only queues the intent on its worker thread, so the
                // work finishes later, which is why the loop repeats.
                running.get(name).onStartCommand(intent, 0, ++startId);
            }
            // Idling again delivers the local broadcasts that worker threads posted to the main
            // looper, before done is checked.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the worker threads time to run.
            Thread.sleep(5);
        }
    }

    /**
     * The map in the app's cache file of that name.
     */
    AudioCacheMap readFile(String name) throws Exception {
        // Reads the file afresh on every call, independently of the service's map.
        return AudioCacheMap.readFrom(app.getFileStreamPath(name));
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the action only; callers check the extras themselves.
            if (intent.getAction().equals("com.cyviria.radiomanelepro2018.AudioCache.broadcast." + action)) found.add(intent);
        }
        return found;
    }

    /**
     * The statuses that STATUS_CHANGE broadcast for uri, in order.
     */
    List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            // FILE and STATUS are the extras the tests read from STATUS_CHANGE.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) found.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return found;
    }
}
