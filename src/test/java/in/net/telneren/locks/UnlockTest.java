/*
 * Runs the unlock from QR scan to ride screen against simulated locks of several kinds, and the
 * ways it can fail. The passing tests build the unlock screen and check that the ride screen
 * follows, with both the lock and the server's record open. The failing tests change the BleLock
 * before the scan, or the phone's GATT connection during the unlock. They then expect the unlock
 * screen to finish with a given toast and a given number of failures on the server. setUp gives
 * each test a new server, a signed-in user and a ready phone.
 */
package in.net.telneren.locks;

import static in.net.telneren.locks.Locks.app;
import static in.net.telneren.locks.Locks.click;
import static in.net.telneren.locks.Locks.dialog;
import static in.net.telneren.locks.Locks.next;
import static in.net.telneren.locks.Locks.scan;
import static in.net.telneren.locks.Locks.text;
import static in.net.telneren.locks.Locks.toast;
import static in.net.telneren.locks.Locks.unlocking;
import static in.net.telneren.locks.Locks.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.host.BleLock;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        Locks.phone();
    }

    private void opens(String qrCode, BleLock lock) {
        // The ride screen must be the next one started, and then both the simulated lock and the
        // server must read open.
        next(RideActivity.class);
        assertFalse(lock.locked);
        assertFalse(server.lock.vehicle(qrCode).get("locked").getAsBoolean());
    }

    /** The unlock screen closes saying so; the failure is recorded or not. */
    private void fails(UnlockingActivity unlocking, String message, int recorded) {
        // Waits for the unlock screen to close itself before the toast is read, so the message
        // checked is the one it closed with.
        until(unlocking::isFinishing);
        assertEquals(message, toast());
        // recorded is the number of unlock failures the server must hold; 0 means the failure must
        // not be recorded.
        until(() -> server.lock.unlockFailures().size() == recorded);
        // No screen may follow the failed unlock, so the queue of started activities must be
        // empty.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // J33, company 12: key frame, the session key to the server, its unlock frame, the open report.
    @Test
    public void omniLockOpens() {
        BleLock lock = BleLock.of("TEL2012").switchOn();
        scan("TEL2012");
        unlocking();
        opens("TEL2012", lock);
    }

    // J33, company 14: the lock's token, decrypted with the server's key, comes back in its unlock command.
    @Test
    public void concoxLockOpens() {
        BleLock lock = BleLock.of("TEL2014").switchOn();
        scan("TEL2014");
        unlocking();
        opens("TEL2014", lock);
    }

    // J24 and J33, company 10: the battery read before the ride, then the signed turn-on.
    @Test
    public void iotScooterTurnsOn() {
        BleLock lock = BleLock.of("TEL2010").switchOn();
        scan("TEL2010");
        // For an e-scooter the scan brings up a battery dialog before any unlock screen; its
        // percentage and range must read 70% and 42KM.
        Dialog battery = dialog(R.id.clean_check_unlock);
        assertEquals("70%", text(battery, R.id.escooter_battery_percentage));
        assertEquals("42KM", text(battery, R.id.escooter_travel_range));
        // The unlock screen is started only by this tap.
        click(R.id.clean_check_unlock);
        unlocking();
        opens("TEL2010", lock);
    }

    // J24 and J33, company 16: the battery read after the password, then the module turned on.
    @Test
    public void scooterModuleTurnsOn() {
        BleLock lock = BleLock.of("TEL2016").switchOn();
        scan("TEL2016");
        Dialog battery = dialog(R.id.clean_check_unlock);
        assertEquals("80%", text(battery, R.id.escooter_battery_percentage));
        click(R.id.clean_check_unlock);
        unlocking();
        opens("TEL2016", lock);
    }

    // J33, company 1 through BluetoothKit: the lock's state is asked after the open report, and
    // its one answer starts one ride screen.
    @Test
    public void kitLockOpensOnce() {
        BleLock lock = BleLock.of("TEL2001").switchOn();
        scan("TEL2001");
        unlocking();
        opens("TEL2001", lock);
        // Ten seconds more of app time, and the queue must still be empty, so the lock's one
        // answer led to just the one ride screen.
        Locks.pass(10);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // A lock that stays shut (found by its lock id in the advertising data) fails the unlock.
    @Test
    public void jammedLockIsRecorded() {
        BleLock lock = BleLock.of("TEL2005").switchOn();
        // Set after switchOn and before the scan, so it holds from the app's first contact with
        // the lock.
        lock.jammed = true;
        scan("TEL2005");
        fails(unlocking(), "Unlock failed. Please restart mobile bluetooth manually and try again", 1);
        // The jammed lock must stay shut after the attempt.
        assertTrue(lock.locked);
    }

    // A lock that gives its token but never answers the unlock nor the state question.
    @Test
    public void silentLockIsRecorded() {
        BleLock lock = BleLock.of("TEL2014").switchOn();
        // Set before the scan, so the limit applies from the first request.
        lock.answers = 1;
        scan("TEL2014");
        fails(unlocking(), "Unlock failed. Please check if bicycle is already unlocked.", 1);
    }

    /** The lock's device, as the app's scans see it. */
    private static BluetoothDevice device(BleLock lock) {
        // Looked up by the lock's MAC address; its shadow lists the GATT connections the app
        // opened to the lock.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.data.get("macId").getAsString());
    }

    // A command packet the phone fails to write fails the unlock, which is recorded.
    @Test
    public void failedWriteIsRecorded() throws InterruptedException {
        BleLock lock = BleLock.of("TEL2001").switchOn();
        scan("TEL2001");
        UnlockingActivity unlocking = unlocking();
        // One task at a time, so the connection is caught before its first write.
        while (shadowOf(device(lock)).getBluetoothGatts().isEmpty()) {
            // runOneTask rather than until, since until runs 100 ms of tasks at once; the sleep
            // lets work off the main looper catch up between tasks.
            shadowOf(getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
        // Every characteristic write on the app's first connection now returns failure.
        shadowOf(shadowOf(device(lock)).getBluetoothGatts().get(0)).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        fails(unlocking, "Unlock failed. Please restart mobile bluetooth manually and try again", 1);
        assertTrue(lock.locked);
    }

    // A lock that drops the link before giving its key: the failure is told once, the link closed.
    @Test
    public void droppedLinkIsToldOnce() {
        BleLock lock = BleLock.of("TEL2012").switchOn();
        BluetoothDevice device = device(lock);
        lock.answers = 0;
        scan("TEL2012");
        UnlockingActivity unlocking = unlocking();
        until(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The drop is simulated only after the link is up, so the app sees a connected link go
        // down.
        until(() -> shadowOf(gatt).isConnected());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        // recorded is 0: a dropped link must not be counted as an unlock failure on the server.
        fails(unlocking, "Bluetooth pairing failed. Please restart mobile bluetooth manually and try again", 0);
        // Eleven seconds later the newest toast must still be the same message, and the app must
        // have closed its GATT connection.
        Locks.pass(11);
        assertEquals("Bluetooth pairing failed. Please restart mobile bluetooth manually and try again", toast());
        assertTrue(shadowOf(gatt).isClosed());
    }

    // A lock whose answers do not decrypt with the server's key gives no token: the screen gives up.
    @Test
    public void lockWithAnotherKeyGivesNoToken() {
        BleLock lock = BleLock.of("TEL2014").switchOn();
        // The lock's key is replaced before the scan, so the key the app gets from the server no
        // longer matches it.
        lock.data.addProperty("lockKey", "00112233445566778899AABBCCDDEEFF");
        scan("TEL2014");
        // Nothing may be recorded on the server, and the lock must stay shut.
        fails(unlocking(), "Unlock failed. Please restart mobile bluetooth manually and try again", 0);
        assertTrue(lock.locked);
    }
}
