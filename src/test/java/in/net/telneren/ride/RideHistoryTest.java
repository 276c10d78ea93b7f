/*
 * Checks the rides list opened from the ride screen's navigation menu and the bill reached from
 * it. One ride is ended straight against the backend with endRide, skipping the screens, and a
 * second is left in progress. The list must therefore hold one of each, newest first. Tapping the
 * in-progress row must start nothing, while the ended row opens that ride's bill.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.Trips.CUBBON_PARK;
import static in.net.telneren.ride.Trips.app;
import static in.net.telneren.ride.Trips.follow;
import static in.net.telneren.ride.Trips.rideScreen;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.ride.Trips.text;
import static in.net.telneren.ride.Trips.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import in.net.telneren.activity.BillActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.RidesActivity;

/** J31 ride history: the rides from the server, newest first; an ended one opens its bill. */
@RunWith(RobolectricTestRunner.class)
public class RideHistoryTest {

    @Before
    public void setUp() {
        Trips.setUp();
    }

    /** The app's end-ride request for the open ride: 1.5 km ridden, the phone at Cubbon Park. */
    private static void endRide() throws IOException {
        // The same PUT the app sends to end ride 1: distance=1500 metres appears on the bill as
        // 1.50 km, and the location places the end at Cubbon Park Gate.
        HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("telneren.baseURL")
                + "/telneren/bicycles/ride/1/terminate/v2?distance=1500&userLocation=" + CUBBON_PARK[0] + "," + CUBBON_PARK[1]
                + "&useLocation=true&bluetoothPaired=false").openConnection();
        put.setRequestMethod("PUT");
        // The request carries the token the app stored at login, read back from the app's
        // preferences.
        put.setRequestProperty("RequestAuthorization", "telnerenAuthToken " + Trips.prefs().getString("telneren_authToken", ""));
        // A refusal here would leave both rides open and the list checks below would fail.
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void listsRidesAndOpensBill() throws IOException {
        startRide(1, "TEL1001");
        // 29.5 minutes bill as one 30-minute slot, shown as 30mins and 10.0.
        Trips.ridden(29.5);
        vehicle("TEL1001").addProperty("locked", true);
        endRide();
        startRide(1, "TEL3001");
        RideActivity ride = rideScreen();
        ((NavigationView) ride.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.my_rides_menu, 0);
        RidesActivity rides = follow(RidesActivity.class);
        Trips.waitForRows(rides, R.id.rides_view);

        RecyclerView list = rides.findViewById(R.id.rides_view);
        assertEquals(2, list.getChildCount());
        // Child 0 is the newer ride, TR000002, still in progress.
        View inProgress = list.getChildAt(0), ended = list.getChildAt(1);
        assertEquals("Trip ID: TR000002", text(inProgress, R.id.trip_id));
        assertEquals("Cubbon Park Gate", text(ended, R.id.rides_destination));
        inProgress.performClick();
        // A ride still in progress has no bill to open.
        assertNull(shadowOf(app()).peekNextStartedActivity());

        ended.performClick();
        BillActivity bill = follow(BillActivity.class);
        assertEquals("Trip ID: TR000001", text(bill, R.id.bill_rideid));
        assertEquals("10.0", text(bill, R.id.bill_ridefareamount));
        assertEquals("30mins", text(bill, R.id.rides_total_time));
        assertEquals("1.50", text(bill, R.id.distance_value));
        bill.onBackPressed();
        // Back from the bill returns to the list without starting another screen.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }
}
