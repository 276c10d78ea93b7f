// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): connect result.
package com.galtavia.blelocker.library.protocol;

import com.galtavia.blelocker.library.model.BleGattProfile;

public interface IConnectResponse {

    void onResponseSuccess(BleGattProfile profile);

    void onResponseFail(int code);
}
