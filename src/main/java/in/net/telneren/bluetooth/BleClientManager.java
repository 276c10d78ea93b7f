/*
 * Keeps one BluetoothClient for the whole process, built lazily on the application context so an
 * activity passed in is not held. Later calls return the same client whatever context they pass.
 */
package in.net.telneren.bluetooth;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

public class BleClientManager {

    private static BluetoothClient mClient;

    public static BluetoothClient getClient(Context context) {
        if (mClient == null) {
            synchronized (BleClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(context.getApplicationContext());
                }
            }
        }
        return mClient;
    }
}
