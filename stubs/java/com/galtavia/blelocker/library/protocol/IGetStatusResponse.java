// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): lock status result.
package com.galtavia.blelocker.library.protocol;

public interface IGetStatusResponse {

    void onResponseSuccess(String version, String lockerStatus, String oilSupply, String power);

    void onResponseFail(int code);
}
