/*
 * Checks that opening the map as signed-in user 1 sends the stub server an identity record that
 * pairs the device's push token with its Android ID.
 */
package in.net.telneren.map;

import static in.net.telneren.map.MapScreens.app;
import static in.net.telneren.map.MapScreens.deviceAt;
import static in.net.telneren.map.MapScreens.openMap;
import static in.net.telneren.map.MapScreens.waitForMarkers;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        deviceAt(12.9716, 77.5946, true);
    }

    // J19: opening the map registers this device's push token for the signed-in user.
    @Test
    public void mapRegistersPushToken() {
        // Set before the map opens so the screen reads this ID rather than the environment's
        // default.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0d13e4b786");
        waitForMarkers(openMap(), R.id.map, 3);
        // The identity can arrive after the markers, so the test waits for it separately, keyed by
        // user id 1.
        Backend.waitFor(() -> server.map.identities.containsKey(1L));
        JsonObject identity = server.map.identities.get(1L);
        // The expected token is the one the Firebase messaging instance gives in the test
        // environment, so the test does not fix its value.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), identity.get("fcmToken").getAsString());
        assertEquals("5f2a9c0d13e4b786", identity.get("deviceId").getAsString());
    }
}
