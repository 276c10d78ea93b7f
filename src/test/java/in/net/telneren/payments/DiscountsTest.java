/*
 * Tests the discounts screen for a user who has discounts, one who has none, and a server error.
 * Each test signs in as its own user on a fresh stub server. Opening the screen clears the
 * new-promo flag, rows are awaited through the rows helper, and images need the main looper moved
 * on before they load.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.rows;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.net.telneren.Backend;
import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

import java.time.Duration;

/** J41 discounts. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
    }

    @Test
    public void theUsersDiscountsAreShown() {
        Backend.signIn(2);
        Context app = RuntimeEnvironment.getApplication();
        // Set so the test can check that opening the screen clears it.
        app.getSharedPreferences("in.net.telneren", 0).edit().putBoolean("isNewPromo", true).apply();
        DiscountActivity discounts = open(DiscountActivity.class, new Intent());
        // The default true fails unless the screen wrote false.
        assertFalse(app.getSharedPreferences("in.net.telneren", 0).getBoolean("isNewPromo", true));
        // Waits for two discount rows from user 2's data.
        RecyclerView list = rows(discounts, R.id.discounts_view, 2);
        ImageView image = list.getChildAt(0).findViewById(R.id.discount_image);
        // Picasso hands its results over in batches, 200 ms apart on its own clock.
        Backend.waitFor(() -> {
            // Each round moves the looper on one 200 ms batch until the first row's image has a
            // drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
        // With rows shown, the no-discounts notice must not be visible.
        Backend.waitFor(() -> discounts.findViewById(R.id.discounts_noDiscount).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aUserWithoutDiscountsIsToldSo() {
        Backend.signIn(1);
        DiscountActivity discounts = open(DiscountActivity.class, new Intent());
        Backend.waitFor(() -> discounts.findViewById(R.id.discounts_noDiscount).getVisibility() == View.VISIBLE);
        // The notice comes with an empty list.
        assertEquals(0, ((RecyclerView) discounts.findViewById(R.id.discounts_view)).getChildCount());
    }

    @Test
    public void anErrorIsToldOnTheScreen() {
        Backend.signIn(1);
        // Removing user 1 from the stub server makes the discounts request fail, and the screen
        // shows the generic error.
        server.users.remove(1L);
        open(DiscountActivity.class, new Intent());
        waitForToast("Internal server error");
    }
}
