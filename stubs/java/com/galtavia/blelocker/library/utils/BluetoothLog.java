// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its logger.
package com.galtavia.blelocker.library.utils;

import android.util.Log;

public class BluetoothLog {

    private static final String TAG = "BluetoothLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
