/*
 * Callbacks for scan, unlock and status-read results, with failures reported as text.
 */
package in.net.telneren.bluetooth;

public interface LockCallbackHandler {
    void deviceNotFound();
    void onFail(String msg);
    void onSuccess();
    void onLocated(boolean found);
    void onReadSuccess(boolean isLocked);
    void onReadFailed();
}
