/*
 * Checks the rate chart for the signed-in user's city: cards for every area by default, narrowed
 * by the area spinner, with the area line dropped where only one area applies. One test changes
 * the user's city in the stub's record before opening, and another makes the rate-chart endpoint
 * answer with an HTML page.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.rowText;
import static in.net.telneren.payments.Screens.rows;
import static in.net.telneren.payments.Screens.text;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RatesActivity;
import in.net.telneren.server.StubServer;

/** J40 rate chart by area. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    /**
     * Kept so a test can change user 1's record, such as the city, before the screen loads.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
    }

    @Test
    public void ratesOfTheCityFilteredByArea() {
        // The city shown comes from the signed-in user, and the stub's user 1 is in Bengaluru.
        RatesActivity rates = open(RatesActivity.class, new Intent());
        assertEquals("Bengaluru", text(rates, R.id.city_name));
        // Four cards across three spinner entries. Card 1 is an E-Bike at ₹30.0 for the first 30
        // minutes and ₹20.0 for each further 30, in Rest of Indiranagar.
        RecyclerView cards = rows(rates, R.id.ratesRecyclerView, 4);
        Spinner areas = rates.findViewById(R.id.searchArea);
        assertEquals(3, areas.getCount());
        assertEquals("E-Bike", rowText(cards, 1, R.id.cycleType));
        assertEquals("₹30.0", rowText(cards, 1, R.id.rideRate));
        assertEquals("for first 30 Minutes", rowText(cards, 1, R.id.rateLabel));
        assertEquals("₹20.0 for every additional 30 Minutes ", rowText(cards, 1, R.id.additional_rate));
        assertEquals("Rest of Indiranagar", rowText(cards, 1, R.id.area));

        // Selecting position 2 leaves one card, charged ₹5.0 per 60 minutes, with its area line
        // hidden.
        areas.setSelection(2);
        cards = rows(rates, R.id.ratesRecyclerView, 1);
        assertEquals("₹5.0", rowText(cards, 0, R.id.rideRate));
        assertEquals("for every 60 Minutes", rowText(cards, 0, R.id.rateLabel));
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.area).getVisibility());
    }

    @Test
    public void aCityWithOnePublicAreaShowsNoAreas() {
        // Changed in the stub before opening, so the screen asks for Jaipur's chart, which has one
        // card.
        server.users.get(1L).addProperty("city", "Jaipur");
        RatesActivity rates = open(RatesActivity.class, new Intent());
        RecyclerView cards = rows(rates, R.id.ratesRecyclerView, 1);
        // The only spinner entry is All areas, and the card's area label is hidden.
        assertEquals("All areas", ((Spinner) rates.findViewById(R.id.searchArea)).getItemAtPosition(0));
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.areaLabel).getVisibility());
    }

    // A proxy's HTML page in place of the error JSON shows the generic error.
    @Test
    public void gatewayPageShowsTheGenericError() {
        // Opening the screen alone fetches the chart, so no further step is needed to reach the
        // error.
        Backend.gatewayPage("GET", "/telneren/users/{userId}/rate-chart");
        open(RatesActivity.class, new Intent());
        waitForToast("Internal server error");
    }
}
