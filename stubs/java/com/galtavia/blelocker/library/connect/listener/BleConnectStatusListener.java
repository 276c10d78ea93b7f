// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): connection status listener.
package com.galtavia.blelocker.library.connect.listener;

public abstract class BleConnectStatusListener {

    public abstract void onConnectStatusChanged(String mac, int status);
}
