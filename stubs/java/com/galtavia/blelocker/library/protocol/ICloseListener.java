// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): lock-closed notice.
package com.galtavia.blelocker.library.protocol;

public interface ICloseListener {

    void onNotifyClose();
}
