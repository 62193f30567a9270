package com.duowan.asc;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's servicemanager: Robolectric's ServiceManager keeps no service that is added,
 * so this one keeps them and answers getService from them first.
 */
@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class ServiceManagerStandIn extends ShadowServiceManager {
    /**
     * Static and concurrent because main registers from its own thread while the test polls
     * getService. Entries outlive a single test.
     */
    private static final Map<String, IBinder> services = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        services.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = services.get(name);
        // Names never added here fall back to Robolectric's own answer.
        return service != null ? service : ShadowServiceManager.getService(name);
    }
}
