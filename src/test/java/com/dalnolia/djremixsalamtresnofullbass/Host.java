package com.dalnolia.djremixsalamtresnofullbass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, where startService only records the intent: each recorded
 * intent goes to its service (one instance a class, as Android keeps a started service), and the
 * main looper runs until a condition holds.
 */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();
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
}
