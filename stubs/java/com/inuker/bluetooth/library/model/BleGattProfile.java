// Stand-in for BluetoothKit's BleGattProfile (BluetoothKit is not served by any registry).
// Handed to a successful connect; its callers do not look into it.
package com.inuker.bluetooth.library.model;

/**
 * Empty here, unlike BluetoothKit's, which lists the discovered GATT services.
 */
public class BleGattProfile {
}
