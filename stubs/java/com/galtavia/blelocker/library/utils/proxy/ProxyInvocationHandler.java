// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its proxy handler.
// Behind ProxyUtils' proxies: asks the interceptor, then calls the subject (held weakly if asked),
// on the main thread if asked (such calls return null).
package com.galtavia.blelocker.library.utils.proxy;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyInvocationHandler implements InvocationHandler {

    private final Object subject;
    private final WeakReference<Object> weakSubject;
    private final ProxyInterceptor interceptor;
    private final boolean postUI;

    public ProxyInvocationHandler(Object subject, ProxyInterceptor interceptor, boolean weak, boolean postUI) {
        this.subject = weak ? null : subject;
        this.weakSubject = weak ? new WeakReference<>(subject) : null;
        this.interceptor = interceptor;
        this.postUI = postUI;
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        final Object target = weakSubject != null ? weakSubject.get() : subject;
        if (target == null) {
            return null;
        }
        if (interceptor != null && interceptor.onIntercept(target, method, args)) {
            return null;
        }
        if (postUI) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    method.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
