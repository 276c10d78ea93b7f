// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its reflection helper.
package com.galtavia.blelocker.library.utils.hook.utils;

import java.lang.reflect.Method;

public class HookUtils {

    @SuppressWarnings("unchecked")
    public static <T> T invoke(Method method, Object target, Object... args) {
        try {
            return (T) method.invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
