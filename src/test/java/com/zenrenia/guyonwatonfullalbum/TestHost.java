/*
 * Acts as the device for services under Robolectric, where startService only records intents.
 * step() takes each recorded intent, creates its service once per class and sends it a start
 * command with a rising start id, then runs pending main-looper work. The receiver keeps every
 * broadcast matching the constructor's actions. await() uses until() to step and sleep for up to
 * 10 seconds until the wanted broadcast is kept, then returns it and removes it. close() must run
 * after each test.
 */
package com.zenrenia.guyonwatonfullalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part in tests: it runs the services that the app starts, one instance a
 * class as Android does, delivers the local broadcasts and keeps those it listens for.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * One controller per class, so repeated starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increased before each start command, so the first start id is 1.
     */
    private int startId;

    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match; those with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Destroys the services, which takes their receivers off the LocalBroadcastManager: it is a
     * single instance that outlives the test.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once, before the first start command.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    void stop(Class<? extends Service> serviceClass) {
        // Removing the controller means a later start builds and creates a new instance.
        services.remove(serviceClass).destroy();
    }

    /**
     * Starts the services that the app asked for and delivers what is due on the main thread.
     */
    void step() {
        Intent intent;
        // The queue is read again after each start, so intents that a service starts while
        // handling a command are delivered in the same step.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idling runs tasks posted to the main thread, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void until(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true returns without stepping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            step();
            try {
                // The short sleep lets work on other threads progress between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the next kept broadcast of the action and takes it off the list.
     */
    Intent await(String action) {
        // A one-element array lets the lambda hand out the match, since it cannot assign a local.
        final Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Only the first match is removed and the wait ends; later broadcasts of the
                    // same action stay for the next await.
                    return broadcasts.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }
}
