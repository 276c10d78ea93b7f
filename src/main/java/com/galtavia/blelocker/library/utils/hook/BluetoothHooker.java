/*
 * Gets the bluetooth_manager binder by calling ServiceManagerCompat.getService() statically with
 * that name. It wraps the binder in a dynamic IBinder proxy whose calls go to a
 * BluetoothManagerBinderProxyHandler holding the real binder. The proxy is then stored under the
 * same name in the map from ServiceManagerCompat.getCacheValue().
 */
package com.galtavia.blelocker.library.utils.hook;

import android.os.IBinder;

import com.galtavia.blelocker.library.utils.hook.compat.ServiceManagerCompat;
import com.galtavia.blelocker.library.utils.hook.utils.HookUtils;

import java.lang.reflect.Proxy;

public class BluetoothHooker {

    private static final String BLUETOOTH_MANAGER = "bluetooth_manager";

    public static void hook() {
        IBinder original = (IBinder) HookUtils.invoke(ServiceManagerCompat.getService(), null, BLUETOOTH_MANAGER);

        IBinder proxy = (IBinder) Proxy.newProxyInstance(original.getClass().getClassLoader()
                , new Class[]{ IBinder.class }
                , new BluetoothManagerBinderProxyHandler(original));
        ServiceManagerCompat.getCacheValue().put(BLUETOOTH_MANAGER, proxy);

    }

}
