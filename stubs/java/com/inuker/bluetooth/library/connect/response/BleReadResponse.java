// Stand-in for BluetoothKit's BleReadResponse (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {

    /**
     * code 0 with the characteristic's value, or -1 with null.
     */
    void onResponse(int code, byte[] data);
}
