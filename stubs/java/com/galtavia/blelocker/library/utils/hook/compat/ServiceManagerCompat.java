// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its ServiceManager access.
// Reaches the hidden android.os.ServiceManager (used by utils.hook.BluetoothHooker).
package com.galtavia.blelocker.library.utils.hook.compat;

import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ServiceManagerCompat {

    private static final String SERVICE_MANAGER = "android.os.ServiceManager";

    /**
     * ServiceManager.getService(String).
     */
    public static Method getService() {
        try {
            Method method = Class.forName(SERVICE_MANAGER).getDeclaredMethod("getService", String.class);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ServiceManager's cache of binders by service name.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, IBinder> getCacheValue() {
        try {
            Field field = Class.forName(SERVICE_MANAGER).getDeclaredField("sCache");
            field.setAccessible(true);
            return (HashMap<String, IBinder>) field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
