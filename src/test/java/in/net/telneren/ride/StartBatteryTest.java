/*
 * Covers the step before an e-scooter is turned on at ride start. After the scan and the rates, a
 * dialog shows battery and range; accepting it leads to the unlocking screen and then the ride
 * screen. The second test expires the session at that point and expects the login screen, with the
 * stored token removed.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.StartSteps.acceptRates;
import static in.net.telneren.ride.StartSteps.dialogWith;
import static in.net.telneren.ride.StartSteps.next;
import static in.net.telneren.ride.StartSteps.scan;
import static in.net.telneren.ride.StartSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartBatteryTest {

    // J24: before an e-scooter is turned on the rider sees its battery and range, computed by the
    // server from the voltage the scooter last reported (51.6 V of 42-54 V: 80 %, 48 of 60 km); it is
    // then turned on.
    @Test
    public void eScooterBatteryShownBeforeTurningOn() {
        StartSteps.rider();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        scan(unlock, "TEL4001");
        acceptRates();
        Dialog battery = dialogWith(R.id.escooter_battery_percentage);
        assertEquals("80%", text(battery, R.id.escooter_battery_percentage));
        assertEquals("48KM", text(battery, R.id.escooter_travel_range));
        // Accepting the battery dialog moves on to the unlocking screen.
        battery.findViewById(R.id.clean_check_unlock).performClick();

        // The unlocking screen is built from the very intent the app started, so it gets the same
        // extras.
        UnlockingActivity unlocking = Robolectric.buildActivity(UnlockingActivity.class, next(UnlockingActivity.class)).setup().get();
        assertEquals("Turning on", ((TextView) unlocking.findViewById(R.id.progress_unlocking_text)).getText().toString());
        next(RideActivity.class);
    }

    // A session that expired meanwhile ends at the login screen, as on any other call.
    @Test
    public void expiredSessionDuringBatteryCheckGoesToLogin() {
        StubServer server = StartSteps.rider();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        scan(unlock, "TEL4001");
        // The session is revoked only once the rates dialog is up, so the call made on accepting
        // the rates is the first to meet the expired session.
        dialogWith(R.id.positiveBtn);
        server.revokeTokens(1);
        acceptRates();
        next(LoginActivity.class);
        // The expired token is removed from the app's preferences, not just ignored.
        assertFalse(unlock.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE).contains("telneren_authToken"));
    }
}
