package com.dalnolia.djremixsalamtresnofullbass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, where startService only records the intent: each recorded
 * intent goes to its service (one instance a class, as Android keeps a started service), and the
 * main looper runs until a condition holds.
 */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    <T extends Service> T service(Class<T> serviceClass) {
        Service service = this.services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            this.services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(serviceClass).onStartCommand(intent, 0, ++this.startId);
    }

    /**
     * Starts the recorded services and idles the main looper until done holds, for 10 s at most.
     */
    void runUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records the local broadcasts of these actions, in the order they arrive (the app's carry
     * CATEGORY_DEFAULT).
     */
    List<Intent> record(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        this.receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return got;
    }

    /**
     * Destroys the services and drops the recorders: the LocalBroadcastManager is one a process
     * and would keep their receivers for the next test.
     */
    void stopAll() {
        for (Service service : this.services.values()) {
            service.onDestroy();
        }
        this.services.clear();
        for (BroadcastReceiver receiver : this.receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        this.receivers.clear();
    }
}
