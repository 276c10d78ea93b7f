/*
 * Drives the end of a ride through the ride screen, then checks both the bill screen and the
 * backend records. Each test starts a ride with Backend.startRide and sets up the vehicle, user
 * and phone position through the Trips helpers. It then presses terminate and confirms the dialog;
 * endRideAt bundles these steps for ends that should succeed. Results are read from the bill's
 * text views and from the user, vehicle and ride records, so one test checks both what is shown
 * and what is charged. The fares imply 10.0 per 30-minute bicycle slot and a tax of 18 %.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.Trips.CUBBON_PARK;
import static in.net.telneren.ride.Trips.MG_ROAD;
import static in.net.telneren.ride.Trips.at;
import static in.net.telneren.ride.Trips.confirm;
import static in.net.telneren.ride.Trips.dialog;
import static in.net.telneren.ride.Trips.follow;
import static in.net.telneren.ride.Trips.rideScreen;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.ride.Trips.text;
import static in.net.telneren.ride.Trips.user;
import static in.net.telneren.ride.Trips.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.BillActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;

/** J29 end ride and bill, and the rules of the bill and of ending a ride. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {

    /**
     * The confirmation shown before a ride ends; the e-scooter tests expect the same text with
     * "lock" replaced by "turn off".
     */
    private static final String END_INFO = "It takes about 30 second for the location to get updated after you lock the vehicle at the destination parking.";

    @Before
    public void setUp() {
        Trips.setUp();
    }

    /** Ends the ride of so many minutes on the ride screen, the phone at the point; the bill follows. */
    private static BillActivity endRideAt(double[] point, double minutes) {
        // The position is set before the ride screen opens and before terminate, since the end
        // request is judged by where the phone is.
        at(point[0], point[1]);
        RideActivity ride = rideScreen();
        Trips.ridden(minutes);
        ride.findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO);
        return follow(BillActivity.class);
    }

    // J29: a 45-minute bicycle ride, locked at another station: two 30-minute slots, tax, paid from the wallet.
    @Test
    public void endsRideAndShowsBill() {
        startRide(1, "TEL1001");
        // Without a closed lock the end is refused, as rideEndsOnlyLockedAndAtAStation shows.
        vehicle("TEL1001").addProperty("locked", true);
        BillActivity bill = endRideAt(CUBBON_PARK, 44.5);

        assertEquals("Trip ID: TR000001", text(bill, R.id.bill_rideid));
        assertEquals("MG Road Metro Station", text(bill, R.id.bill_source));
        assertEquals("Cubbon Park Gate", text(bill, R.id.bill_destination));
        // 44.5 minutes ridden appear as 45mins.
        assertEquals("45mins", text(bill, R.id.rides_total_time));
        // 45 minutes fill two 30-minute slots: 2 × 10.0 = 20.0.
        assertEquals("20.0", text(bill, R.id.bill_ridefareamount));
        assertEquals("0.0", text(bill, R.id.bill_discountamount));
        // Tax is taken on the fare after discount: 0.18 × 20.0 = 3.6, so the total is 23.6.
        assertEquals("3.6", text(bill, R.id.bill_taxamount));
        assertEquals("23.6", text(bill, R.id.bill_totalamount));
        assertEquals("23.6", text(bill, R.id.bill_paymentamount));
        assertEquals("0.0", text(bill, R.id.bill_remainingamount));
        // Paid from the wallet: the starting 200.0, which the membership test keeps, minus 23.6
        // leaves 176.4.
        assertEquals(176.4, user().get("balanceAmount").getAsDouble(), 0.001);
        // The vehicle's parkingId is moved to the station where it was locked.
        assertEquals(2, vehicle("TEL1001").get("parkingId").getAsInt());
    }

    @Test
    public void membershipCoversTheFare() {
        user().addProperty("member", true);
        startRide(1, "TEL1001");
        vehicle("TEL1001").addProperty("locked", true);
        // Ending at the start station after zero minutes still bills one slot of 10.0.
        BillActivity bill = endRideAt(MG_ROAD, 0);

        assertEquals("10.0", text(bill, R.id.bill_ridefareamount));
        // The membership discount equals the fare, so tax and total are 0.0 and the wallet keeps
        // its 200.0.
        assertEquals("10.0", text(bill, R.id.bill_discountamount));
        assertEquals("0.0", text(bill, R.id.bill_taxamount));
        assertEquals("0.0", text(bill, R.id.bill_totalamount));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.rides_subscription).getVisibility());
        // The subscription rows fill in after the bill opens, so the name is read only once they
        // exist.
        Trips.waitForRows(bill, R.id.rides_subscription_view);
        assertEquals("Telneren Member", text(bill, R.id.bill_subscription_name));
        assertEquals(200.0, user().get("balanceAmount").getAsDouble(), 0.001);
    }

    // 95 minutes: four slots, 47.2 with tax, of which the wallet holds 15.
    @Test
    public void walletShortOfTheFareLeavesTheRestPending() {
        user().addProperty("balanceAmount", 15.0);
        startRide(1, "TEL1001");
        vehicle("TEL1001").addProperty("locked", true);
        // 94.5 minutes count as 95, which needs four 30-minute slots: 40.0, plus 7.2 tax, makes
        // 47.2.
        BillActivity bill = endRideAt(MG_ROAD, 94.5);

        assertEquals("40.0", text(bill, R.id.bill_ridefareamount));
        assertEquals("47.2", text(bill, R.id.bill_totalamount));
        assertEquals("15.0", text(bill, R.id.bill_paymentamount));
        // Only the 15.0 in the wallet is taken; 47.2 − 15.0 = 32.2 stays pending and shows as a
        // negative balance.
        assertEquals("32.2", text(bill, R.id.bill_remainingamount));
        assertEquals(-32.2, user().get("balanceAmount").getAsDouble(), 0.001);
    }

    // An e-scooter still on is turned off first (1124), then the ride ends: one 15-minute slot.
    @Test
    public void eScooterIsTurnedOffBeforeTheRideEnds() {
        startRide(1, "TEL4001");
        RideActivity ride = rideScreen();
        // No lock state is set, so the e-scooter counts as still on.
        ride.findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO.replace("lock", "turn off"));
        // The server refuses the end; confirming this prompt sends the turn-off request.
        confirm("Please turn off the e-scooter before ending the ride");
        Backend.waitFor(() -> "Turn off request sent successfully".equals(Trips.toast()));

        // With the scooter now off, a second terminate goes through to the bill.
        ride.findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO.replace("lock", "turn off"));
        BillActivity bill = follow(BillActivity.class);
        assertEquals("30.0", text(bill, R.id.bill_ridefareamount));
        assertEquals("0", text(bill, R.id.calorie_value));
    }

    // A gateway's error page in place of the server's answer to ending the ride: the generic error, no crash.
    @Test
    public void gatewayPageOnEndingShowsTheGenericError() {
        startRide(1, "TEL1001");
        vehicle("TEL1001").addProperty("locked", true);
        // The stub answers this terminate endpoint with a gateway's HTML page instead of JSON.
        Backend.gatewayPage("PUT", "/telneren/bicycles/ride/{userId}/terminate/v2");
        at(MG_ROAD[0], MG_ROAD[1]);
        rideScreen().findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO);
        Backend.waitFor(() -> "Internal server error".equals(Trips.toast()));
    }

    // A ride ends only with the lock closed (1021 without a Bluetooth lock: the server's message) and at a station.
    @Test
    public void rideEndsOnlyLockedAndAtAStation() {
        startRide(1, "TEL1001");
        // The phone is at a station but the lock is open, so the first attempt fails on the lock
        // alone.
        at(MG_ROAD[0], MG_ROAD[1]);
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO);
        dialog("Please lock the vehicle before ending the ride");

        vehicle("TEL1001").addProperty("locked", true);
        // Now locked but away from any station, so the second attempt fails on the position alone.
        at(12.9900, 77.6200);
        ride.findViewById(R.id.ride_terminate).performClick();
        confirm(END_INFO);
        dialog("Please park the vehicle at a parking station with a free space to end the ride");
        // Neither refusal ended ride 1 on the server.
        assertFalse(Trips.rides().get(1L).get("ended").getAsBoolean());
    }
}
