/*
 * Callbacks for device search, command, state-read and token outcomes. Each has an empty default
 * body, so implementers override only the ones they need.
 */
package in.net.telneren.bluetooth;

public interface ConcoxBTLockCallBackHandler {
    default void onDeviceFound(boolean deviceFound) {  }

    default void onDeviceNotFound() { }

    default void onSuccess() { }

    default void onFail(String message) {  }

    default void onReadSuccess(boolean state) {  }

    default void onReadFailed() {  }

    default void onBleTokenFound(byte[] token) {  }
}
