// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): result of a lock command.
package com.galtavia.blelocker.library.protocol;

public interface IEmptyResponse {

    void onResponseSuccess();

    void onResponseFail(int code);
}
