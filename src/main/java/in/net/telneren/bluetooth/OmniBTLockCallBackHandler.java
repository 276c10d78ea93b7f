/*
 * Receives lock results from the GATT session class; every method has an empty default, so
 * implementers override only the events they need.
 */
package in.net.telneren.bluetooth;

public interface OmniBTLockCallBackHandler {
    
    default void onFail(String message) {}
    
    default void onSuccess() {}

    default void onReadSuccess(boolean isLocked) {}
    
    default void onReadFailed() {}
    
    default void onDeviceNotFound() {}
    
    default void onDeviceFound(boolean deviceFound) {}
    
    default void onBleCKeyFound(byte ckey) {}

}
