// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its proxy interceptor.
// Asked before a proxied call goes through; true means the call is taken over and not passed on.
package com.galtavia.blelocker.library.utils.proxy;

import java.lang.reflect.Method;

public interface ProxyInterceptor {

    boolean onIntercept(Object object, Method method, Object[] args);
}
