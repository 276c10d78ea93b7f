// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its string and time helpers.
package com.galtavia.blelocker.library.utils;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * Which lock firmware versions keep the connection open between commands is part of the
     * vendor protocol, which is not known here, so no version is taken to support it.
     */
    public static boolean supportLongConnected(String version) {
        return false;
    }

    /**
     * Seconds since the epoch (the callers cast it to an int).
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
