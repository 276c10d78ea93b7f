// Stand-in for BluetoothKit's BleConnectResponse (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {

    /**
     * code 0 when connected with services discovered, -1 otherwise.
     */
    void onResponse(int code, BleGattProfile data);
}
