/*
 * Creates java.lang.reflect.Proxy instances around a target object, loaded with the target's class
 * loader. Calls on a proxy go to a ProxyInvocationHandler built from the target, an optional
 * interceptor and the weak and ui flags. Every overload ends in the array-based getProxy and only
 * fills in the interface list and flags. The getUIProxy forms set ui alone, and getWeakUIProxy
 * sets both flags with no interceptor.
 */
package com.galtavia.blelocker.library.utils.proxy;

import java.lang.reflect.Proxy;

public class ProxyUtils {

    public static <T> T getProxy(Object object, Class<?>[] interfaces, ProxyInterceptor proxyInterceptor
            , boolean weak, boolean ui) {
        ClassLoader loader = object.getClass().getClassLoader();
        // The unchecked cast means a T that is not among the interfaces fails with
        // ClassCastException at the caller, not here.
        return (T) Proxy.newProxyInstance(loader
                , interfaces
                , new ProxyInvocationHandler(object, proxyInterceptor, weak, ui));
    }

    public static <T> T getProxy(Object object, Class<?> theInterface, ProxyInterceptor proxyInterceptor
            , boolean weak, boolean ui) {
        return getProxy(object, new Class[]{theInterface}, proxyInterceptor, weak, ui);
    }

    public static <T> T getProxy(Object object, Class<?> theInterface, ProxyInterceptor proxyInterceptor) {
        return getProxy(object, theInterface, proxyInterceptor, false, false);
    }

    /**
     * Routes through getUIProxy, so ui is true here. getInterfaces() returns only interfaces
     * declared directly on the object's class, not those of its superclasses.
     */
    public static <T> T getProxy(Object object, ProxyInterceptor proxyInterceptor) {
        return getUIProxy(object, object.getClass().getInterfaces(), proxyInterceptor);
    }

    public static <T> T getWeakUIProxy(Object object, Class<?> theInterface) {
        return getProxy(object, theInterface, null, true, true);
    }

    public static <T> T getUIProxy(Object object) {
        return getUIProxy(object, object.getClass().getInterfaces(), null);
    }

    public static <T> T getUIProxy(Object object, Class<?> theInterface) {
        return getUIProxy(object, new Class[]{theInterface}, null);
    }

    public static <T> T getUIProxy(Object object, Class<?> theInterface, ProxyInterceptor proxyInterceptor) {
        return getUIProxy(object, new Class[]{theInterface}, proxyInterceptor);
    }

    public static <T> T getUIProxy(Object object, Class<?>[] interfaces, ProxyInterceptor proxyInterceptor) {
        return getProxy(object, interfaces, proxyInterceptor, false, true);
    }

}
