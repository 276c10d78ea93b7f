// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its binder proxy handler.
// Behind the proxied bluetooth_manager binder: every call goes on to the original binder.
package com.galtavia.blelocker.library.utils.hook;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothManagerBinderProxyHandler implements InvocationHandler {

    private final IBinder original;

    public BluetoothManagerBinderProxyHandler(IBinder original) {
        this.original = original;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
