package com.evviTro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part for services: starts what the app starts (one instance per
 * service class), runs the loopers and records the local broadcasts. As a rule it destroys its
 * services and stops listening after each test, since LocalBroadcastManager outlives a test.
 */
public class ServiceHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Workers still running would broadcast into the next test, so their threads are waited for.
     */
    @Override
    protected void after() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("IntentService[")) {
                    thread.join(10000);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers an intent to its service, then everything that follows from it.
     */
    void start(Intent intent) {
        deliver(intent);
        run();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        started.add(intent);
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, started.size());
        } catch (ClassNotFoundException e) {
            // not one of the app's services
        }
    }

    /**
     * Runs the loopers and the services started meanwhile until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 50; round++) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            deliver(next);
        }
    }

    /**
     * Runs what is due on the main thread; the services' worker threads run by themselves.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the loopers until a broadcast with this action arrives, for work on other threads.
     */
    Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            run();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast " + action + " in " + actions());
    }

    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            result.add(intent.getAction().replaceFirst("^.*\\.", ""));
        }
        return result;
    }
}
