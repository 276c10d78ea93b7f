/*
 * Receives the scan, command and battery-read outcomes reported by BounceEScooterBluetoothGatt.
 * Every method has an empty default, so implementers override only the ones they need.
 */
package in.net.telneren.bluetooth;

public interface BounceEScooterCallBackHandler {
    default void onDeviceFound(boolean deviceFound) {  }

    default void onDeviceNotFound() { }

    default void onDeviceNotFound(String message) { }

    default void onSuccess() { }

    default void onModuleOnSuccess(String message) {}

    default void onModuleOffSuccess(String message) {}

    default void onBatteryRead(String voltData) {}

    default void onReadFailed(String message) {}

    default void onFail(String message) {  }

}
