package com.zendero.BTSnewsong;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Android's part, for the tests and the start example: it hands each service intent that the app
 * starts to the real service class (one instance a class, as Android keeps it), serves bindings,
 * runs the main looper while the services' worker threads work, and records the app's local
 * broadcasts of the given actions.
 */
final class AndroidHost {

    static final String CACHE = "com.zendero.BTSnewsong.AudioCache.broadcast.";
    static final String EXTRA = "com.zendero.BTSnewsong.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    // Hands each service intent that the app started to its service class
    void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            service(Class.forName(name).asSubclass(Service.class));
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    // Android's part of bindService: the service's onBind gives the binder that clients get
    void serveBinding(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(type).onBind(intent));
    }

    // Stops a service as Android does when it is stopped
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    // Runs the app until the condition holds
    void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Still waiting, after " + actions());
            }
            Thread.sleep(10);
        }
    }

    // Runs the app until a broadcast of one of the actions has come, and returns the first one
    Intent await(String... actions) throws Exception {
        until(() -> first(actions) != null);
        return first(actions);
    }

    private Intent first(String... actions) {
        for (Intent broadcast : broadcasts) {
            if (Arrays.asList(actions).contains(broadcast.getAction())) {
                return broadcast;
            }
        }
        return null;
    }

    // Runs the app for a while, for checks that nothing more comes
    void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction());
        }
        return actions;
    }

    // Stops every service, as at the end of the app's process, so none of them hears the next test
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
