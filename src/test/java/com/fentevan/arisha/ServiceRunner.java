/*
 * Stands in for Android's service lifecycle. run idles the main looper, takes each intent the
 * application has started and hands it to one controller per service class, then destroys every
 * service that has stopped itself with its newest start id. runUntil repeats run until a condition
 * holds. The running map, the latest start ids and one start counter are shared across all
 * services.
 */
package com.fentevan.arisha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as Android would: one instance of a service while it
 * runs, each start handed to its onStartCommand, and onDestroy once it has stopped itself with
 * its latest start id. The main looper runs here; the services' own threads run on their own.
 */
final class ServiceRunner {

    /**
     * Keyed by the class name from the intent's component, with an entry from the first delivery
     * until stopFinished destroys the service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, so ids keep rising across services: starts to A, B, A get ids
     * 1, 2, 3.
     */
    private int startId;

    /**
     * LocalBroadcastManager is a process-wide singleton: a new one per test keeps the receivers of
     * an earlier test's services from hearing this test's broadcasts.
     */
    ServiceRunner() {
        try {
            // Clearing this field makes the next getInstance build a fresh manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and hands over every started intent until none is left. */
    void run() {
        for (Intent intent = null; ; ) {
            // Idling first lets posted main-thread work, such as broadcasts, run and possibly
            // start further services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) break;
            deliver(intent);
        }
        // Stops are only checked once the queue is empty, so a start delivered after a stopSelf
        // keeps that service alive.
        stopFinished();
    }

    /** Runs until the condition holds, and fails after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested after every run, and the 5 ms sleep gives the services' own
        // threads time to make progress.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service that the app started, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        // This returns null once stopFinished has destroyed the service, and callers use that to
        // tell it has stopped.
        return controller == null ? null : (T) controller.get();
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // The service is built and created only on its first start, and later intents
                // reuse the same instance, as on Android.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                        intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        lastStartIds.put(name, ++startId);
        controller.get().onStartCommand(intent, 0, startId);
    }

    private void stopFinished() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it =
                running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService service = shadowOf(entry.getValue().get());
            // For example, if starts 1 and 2 have been delivered and the service calls
            // stopSelf(1), then 1 ≠ 2 and the service stays; after stopSelf(2) it is destroyed.
            if (service.isStoppedBySelf()
                    && service.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}
