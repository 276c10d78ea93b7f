/*
 * Keeps one process-wide BluetoothClient from the blelocker library, created on the first request
 * with double-checked locking. The context argument is never used.
 */
package in.net.telneren.bluetooth;

import android.content.Context;

import com.galtavia.blelocker.library.BluetoothClient;

public class ClientManager {

    private static BluetoothClient mClient;

    /**
     * The context may be null (RideService builds the lock manager without one).
     */
    public static BluetoothClient getClient(Context context) {
        if (mClient == null) {
            synchronized (ClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient();
                }
            }
        }
        return mClient;
    }
}
