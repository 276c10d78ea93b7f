/*
 * Drives whole rides under Robolectric against a stub server and simulated Bluetooth locks, then
 * checks what the server recorded. Each test switches a BleLock on, scans its QR code through the
 * shared Locks helpers and lets the unlock screen run through to the ride screen. It then either
 * ends the ride or reads the e-scooter's battery and turns the scooter off. setUp gives every test
 * a new StubServer, a signed-in user and a ready phone, so no server state passes from one test to
 * the next.
 */
package in.net.telneren.locks;

import static in.net.telneren.locks.Locks.click;
import static in.net.telneren.locks.Locks.dialog;
import static in.net.telneren.locks.Locks.next;
import static in.net.telneren.locks.Locks.rideScreen;
import static in.net.telneren.locks.Locks.scan;
import static in.net.telneren.locks.Locks.text;
import static in.net.telneren.locks.Locks.toast;
import static in.net.telneren.locks.Locks.unlocking;
import static in.net.telneren.locks.Locks.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.net.telneren.Backend;
import in.net.telneren.activity.BillActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.bluetooth.BounceEScooterCallBackHandler;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.host.BleLock;
import in.net.telneren.host.IotLock;
import in.net.telneren.server.StubServer;

/** J34 end ride with the lock read over Bluetooth; J27 and J28 on Bluetooth e-scooters. */
@RunWith(RobolectricTestRunner.class)
public class EndRideTest {

    /**
     * Set anew in setUp for each test; vehicle(qrCode) on its lock record is where every test
     * reads the state the app reported.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        Locks.phone();
    }

    /** Unlocks the bicycle through the app and returns the ride screen. */
    private static RideActivity riding(String qrCode) {
        // Each step waits on the screen the previous one started: the scan accepts the rates,
        // unlocking builds the screen the app asked for, and rideScreen waits until the ride is
        // shown. The order therefore cannot change.
        scan(qrCode);
        unlocking();
        return rideScreen();
    }

    private static void endRide(RideActivity ride) {
        // The tap only opens a confirmation dialog; click waits until a dialog with positiveBtn is
        // showing before it confirms, so it does not race the tap.
        ride.findViewById(R.id.ride_terminate).performClick();
        click(R.id.positiveBtn);
    }

    /** The rider locks the bicycle and ends the ride: the server wants the lock read (1021), the bill follows. */
    private void endsLocked(String qrCode) {
        // The lock is switched on before the scan, so it is already present when the app tries to
        // unlock it.
        BleLock lock = BleLock.of(qrCode).switchOn();
        RideActivity ride = riding(qrCode);
        // Shutting the lock between the unlock and the end is what makes the read state come back
        // locked; openLockKeepsTheRide shows the app keeping the ride without this step.
        lock.shut();
        endRide(ride);
        // next fails unless the next screen the app starts is the bill, so an end ride that the
        // app refused fails here.
        next(BillActivity.class);
        // The stub server's record for this code must now read locked and parked at parking id 1.
        assertTrue(server.lock.vehicle(qrCode).get("locked").getAsBoolean());
        assertEquals(1, server.lock.vehicle(qrCode).get("parkingId").getAsInt());
    }

    // J34, company 12: a new session key, the state frame 0x31 [1].
    @Test
    public void omniLockIsReadAtEndRide() {
        // Only the QR code differs between the three tests, and with it the kind of lock
        // BleLock.of simulates.
        endsLocked("TEL2012");
    }

    // J34, company 14: a new token, the state block 05 08 .. 00.
    @Test
    public void concoxLockIsReadAtEndRide() {
        endsLocked("TEL2014");
    }

    // J34, company 1: the state question packet over BluetoothKit.
    @Test
    public void kitLockIsReadAtEndRide() {
        endsLocked("TEL2001");
    }

    // J34: a lock still open (fff9 reads 01) keeps the ride going until it is shut.
    @Test
    public void openLockKeepsTheRide() {
        BleLock lock = BleLock.of("TEL2005").switchOn();
        RideActivity ride = riding("TEL2005");
        // The lock was never shut, so ending the ride must bring up the not-locked dialog instead
        // of the bill.
        endRide(ride);
        Dialog open = Locks.saying("Bicycle is not locked. Please try again after manually locking the bicycle.");
        // The server still shows the vehicle open, so no end was recorded.
        assertFalse(server.lock.vehicle("TEL2005").get("locked").getAsBoolean());

        // Dismissing the dialog leaves the same ride screen in use; once the lock is shut, a
        // second end ride on it must reach the bill.
        open.findViewById(R.id.positiveBtn).performClick();
        lock.shut();
        endRide(ride);
        next(BillActivity.class);
    }

    /** Unlocks the e-scooter through the app (its battery read first) and returns the ride screen. */
    private static RideActivity ridingScooter(String qrCode) {
        scan(qrCode);
        // This differs from riding only by the battery dialog that the scan brings up for an
        // e-scooter; its button must be tapped before the unlock screen is started.
        click(R.id.clean_check_unlock);
        unlocking();
        return rideScreen();
    }

    // J28 and J27, company 10: the battery read during the ride, then the module turned off over
    // Bluetooth when the server cannot reach it (1125).
    @Test
    public void iotScooterBatteryAndTurnOff() {
        BleLock lock = BleLock.of("TEL2010").switchOn();
        RideActivity ride = ridingScooter("TEL2010");
        ((IotLock) lock).volts = 45.0;
        ride.findViewById(R.id.view_battery_details_lay).performClick();
        // dialog waits for the battery dialog, found by its close button, and its percentage must
        // read 25% for 45.0 volts.
        assertEquals("25%", text(dialog(R.id.close), R.id.escooter_battery_percentage));
        dialog(R.id.close).findViewById(R.id.close).performClick();

        // Continuing leads to the turn-off; the wait ends on the app's toast, and after it both
        // the simulated lock and the server must read locked.
        ride.findViewById(R.id.ride_continue).performClick();
        until(() -> "Turn off successfully".equals(toast()));
        assertTrue(lock.locked);
        assertTrue(server.lock.vehicle("TEL2010").get("locked").getAsBoolean());
    }

    // J28, company 10: a second battery read just before the first one's 25 s run out is not
    // cut off by it.
    @Test
    public void iotScooterBatteryReadAgain() {
        BleLock lock = BleLock.of("TEL2010").switchOn();
        // This test drives TelnerenIoTBluetoothGatt directly, without screens: the preferences
        // give it the lock's MAC address and the read command it sends.
        SharedPreferences sp = Locks.app().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        sp.edit().putString("Telneren_MacId", lock.data.get("macId").getAsString())
                .putString("Telneren_EScooterBatteryVoltageReadCommand", "VOLT").apply();
        List<String> told = new ArrayList<>();
        TelnerenIoTBluetoothGatt scooter = TelnerenIoTBluetoothGatt.getInstance();
        // The handler keeps every battery value and every not-found message in the order they
        // come, so a read that is cut short would show up in told.
        scooter.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onBatteryRead(String voltData) {
                told.add(voltData);
            }

            @Override
            public void onDeviceNotFound(String message) {
                told.add(message);
            }
        });
        scooter.initBluetooth(null, TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ, Locks.app(), sp);
        // Waits for the first read's answer; from here its 25 s keep running.
        until(() -> told.size() == 1);
        // After 23 s, just short of 25, the second read starts; the 5 s after it take the first
        // read's limit to 28 s, past its end, while the second read is still open.
        Locks.pass(23);
        scooter.initBluetooth(null, TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ, Locks.app(), sp);
        Locks.pass(5);
        // Exactly two equal values and no not-found message: the first read's time limit did not
        // end the second read.
        assertEquals(Arrays.asList("50.4", "50.4"), told);
    }

    // J28 and J27, company 16: the battery read after the password, the module turned off.
    @Test
    public void scooterModuleBatteryAndTurnOff() {
        // The flow is the same as for TEL2010, except that volts is left as the lock gives it; the
        // dialog must read 80%.
        BleLock lock = BleLock.of("TEL2016").switchOn();
        RideActivity ride = ridingScooter("TEL2016");
        ride.findViewById(R.id.view_battery_details_lay).performClick();
        assertEquals("80%", text(dialog(R.id.close), R.id.escooter_battery_percentage));
        dialog(R.id.close).findViewById(R.id.close).performClick();

        ride.findViewById(R.id.ride_continue).performClick();
        until(() -> "Turn off successfully".equals(toast()));
        assertTrue(lock.locked);
        assertTrue(server.lock.vehicle("TEL2016").get("locked").getAsBoolean());
    }
}
