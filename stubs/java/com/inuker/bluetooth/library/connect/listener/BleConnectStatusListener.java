// Stand-in for BluetoothKit's BleConnectStatusListener (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {

    /**
     * status 0x10 when connected, 0x20 when disconnected.
     */
    public abstract void onConnectStatusChanged(String mac, int status);
}
