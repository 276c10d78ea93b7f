// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): the GATT profile.
// Handed to a successful connect; its callers do not look into it.
package com.galtavia.blelocker.library.model;

public class BleGattProfile {
}
