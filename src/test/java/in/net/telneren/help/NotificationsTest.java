/*
 * Robolectric tests of the app-notification pages, both on NotificationsActivity and in the
 * NotificationDialog pop-up that the map shows after login. The stub server's five notifications
 * fill a ViewPager. tapEachPage moves to each page, taps its image and checks the started intent:
 * four pages open a screen, the fifth opens a web link, and the camera page carries promotion 12.
 * The pop-up is held in static fields of NotificationDialog, so tearDown dismisses it to keep it
 * out of the next test.
 */
package in.net.telneren.help;

import static in.net.telneren.help.Device.idle;
import static in.net.telneren.help.Device.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.net.telneren.Backend;
import in.net.telneren.activity.CameraActivity;
import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.NotificationsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.server.StubServer;
import in.net.telneren.utils.NotificationDialog;

/** J46 the notifications screen and the pop-up after login; a tap opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        // Every test runs signed in as user 1.
        Backend.signIn(1);
    }

    @After
    public void tearDown() {
        // notDialog is static and can outlive the activity that showed it, so it is dismissed here
        // whether or not the test left it up.
        if (NotificationDialog.notDialog != null) {
            NotificationDialog.notDialog.dismiss();
        }
    }

    /** Taps the image of each page in turn and checks the screen it opens. */
    private static void tapEachPage(Activity activity, ViewPager pager) {
        // The order follows the stub server's notifications, page 0 to 4; null marks the page
        // whose tap opens a link rather than a screen.
        Class<?>[] screens = {SubscriptionActivity.class, CameraActivity.class, DiscountActivity.class, UnlockActivity.class, null};
        for (int page = 0; page < screens.length; page++) {
            // Jumping without smooth scroll and then idling lets the pager lay out the page. The
            // page is then found by its position tag; the int page is boxed, and findViewWithTag
            // compares with equals.
            pager.setCurrentItem(page, false);
            idle();
            ImageView image = pager.findViewWithTag(page).findViewById(R.id.notification_images);
            // The image must have loaded before the tap is meaningful.
            assertNotNull(image.getDrawable());
            image.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (screens[page] != null) {
                assertEquals(screens[page].getName(), next.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals("https://bikeshare.example/offers", next.getDataString());
            }
            if (screens[page] == CameraActivity.class) {
                // Only the camera page is checked for an extra: the promotion id the selfie will
                // be sent for.
                assertEquals(12, next.getIntExtra("promotionEventId", 0));
            }
        }
    }

    @Test
    public void theScreenPagesThroughTheNotifications() {
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ViewPager pager = screen.findViewById(R.id.notification_pager);
        // The adapter is set only after the fetch, so the wait covers both the adapter and its
        // five items.
        Backend.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_view).getVisibility());
        // There is one indicator child per notification, and the next arrow moves from page 0 to 1
        // before the taps.
        assertEquals(5, ((ViewGroup) screen.findViewById(R.id.not_linearLayout)).getChildCount());
        screen.findViewById(R.id.not_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        tapEachPage(screen, pager);
    }

    @Test
    public void noNotificationsShowsTheEmptyScreen() {
        // Emptying the stub server's list makes the fetch return no notifications, which must show
        // the empty screen rather than the pager.
        while (server.help.notifications.size() > 0) {
            server.help.notifications.remove(0);
        }
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Backend.waitFor(() -> screen.findViewById(R.id.no_notifications).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_screen).getVisibility());
    }

    // A gateway's error page in place of the server's answer: the generic error, no crash.
    @Test
    public void gatewayPageShowsTheGenericError() {
        // The stub answers this one GET with a gateway's HTML page instead of JSON; the screen
        // must turn that into the generic error toast.
        Backend.gatewayPage("GET", "/telneren/app-notification");
        Robolectric.buildActivity(NotificationsActivity.class).setup();
        Backend.waitFor(() -> "Internal server error".equals(toast()));
    }

    @Test
    public void thePopUpAfterLoginPagesThroughTheNotifications() {
        // The map gets a location permission, an enabled GPS provider and a fix before it opens.
        // LoadNotification=true is the extra MainActivity sets when it restores a session.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        Intent afterLogin = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra("LoadNotification", true);
        ActivityController<MapsActivity> first = Robolectric.buildActivity(MapsActivity.class, afterLogin).setup();
        MapsActivity map = first.get();
        // The dialog and its pager are both static fields of NotificationDialog, filled once the
        // fetch returns five items.
        Backend.waitFor(() -> NotificationDialog.notDialog != null && NotificationDialog.autoScrollViewPager.getAdapter().getCount() == 5);
        assertTrue(NotificationDialog.notDialog.isShowing());
        tapEachPage(map, NotificationDialog.autoScrollViewPager);

        // The map goes (a log-out) with the pop-up still up; the next login's map shows its own.
        first.pause().stop().destroy();
        // The first map is destroyed with the pop-up still showing. The wait is for the static
        // dialog to belong to the new map, not just for some dialog to be there.
        MapsActivity next = Robolectric.buildActivity(MapsActivity.class, afterLogin).setup().get();
        Backend.waitFor(() -> NotificationDialog.notDialog.getOwnerActivity() == next
                && NotificationDialog.autoScrollViewPager.getAdapter().getCount() == 5);
        assertTrue(NotificationDialog.notDialog.isShowing());
    }
}
