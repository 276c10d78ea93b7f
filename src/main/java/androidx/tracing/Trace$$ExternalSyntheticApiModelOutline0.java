/*
 * Static pass-through helpers that construct Android framework objects (notification channel, Exif
 * reader, media routing builders, a class loader) or make a single call on a given view, holding
 * no state and needing no call order; the overloads named m are told apart only by their parameter
 * lists.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.media.ExifInterface;
import android.media.MediaRoute2Info;
import android.media.RouteDiscoveryPreference;
import android.media.RoutingSessionInfo;

import com.google.android.material.appbar.AppBarLayout;

import dalvik.system.DelegateLastClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Reads Exif metadata from the stream; an IOException from the constructor propagates to the
     * caller unchanged.
     */
    public static /* synthetic */ ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static /* synthetic */ MediaRoute2Info.Builder m(String id, CharSequence name) {
        return new MediaRoute2Info.Builder(id, name);
    }

    public static /* synthetic */ RouteDiscoveryPreference.Builder m(List preferredFeatures, boolean activeScan) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures, activeScan);
    }

    /**
     * Starts a builder pre-filled from the fields of an existing session.
     */
    public static /* synthetic */ RoutingSessionInfo.Builder m(RoutingSessionInfo routingSessionInfo) {
        return new RoutingSessionInfo.Builder(routingSessionInfo);
    }

    public static /* synthetic */ RoutingSessionInfo.Builder m(String id, String clientPackageName) {
        return new RoutingSessionInfo.Builder(id, clientPackageName);
    }

    /**
     * Apart from boot classes, classes on the path dexPath are looked up before the parent loader is
     * asked.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * Empty body, so calling it has no effect, like m$1 and m$2 below.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean isCluster) {
        // Marks the app bar as a keyboard navigation cluster when isCluster is true, and clears
        // that mark when it is false.
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
