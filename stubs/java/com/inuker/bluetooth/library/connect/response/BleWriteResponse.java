// Stand-in for BluetoothKit's BleWriteResponse (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {

    /**
     * code 0 when the characteristic was written, -1 otherwise.
     */
    void onResponse(int code);
}
