/*
 * Robolectric tests of TelnerenMessagingService. A data message with a Base64 title and body
 * becomes a notification whose content intent opens the screen named by notificationType, or login
 * when no one is signed in. PromotionScreen and MembershipScreen also set a flag in prefs, Selfie
 * passes its promotionEventId, Redirect opens its URL, and Announcement posts with nothing to tap.
 * A new FCM token is sent to the stub server for the signed-in user.
 */
package in.net.telneren.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import in.net.telneren.Backend;
import in.net.telneren.activity.CameraActivity;
import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MainActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.TelnerenMessagingService;
import in.net.telneren.server.StubServer;

/** J47 push messages: a notification for each type, whose tap opens the screen it names; new tokens registered. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private StubServer server;
    private TelnerenMessagingService service;

    @Before
    public void setUp() {
        server = Backend.fresh();
        // The service is created but never started; the tests call its message and token callbacks
        // directly.
        service = Robolectric.buildService(TelnerenMessagingService.class).create().get();
    }

    private static String base64(String text) {
        // The title and body are Base64 of the UTF-8 bytes, which is how the service reads them.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Delivers a data message with a title, a body and the given keys and values; the notification it posts. */
    private Notification push(String... data) {
        // data is read as key, value pairs, so its length must be even. Every message carries the
        // same title and body, so the tests vary only the extra keys.
        Bundle message = new Bundle();
        message.putString("encodedTitle", base64("Ride offer"));
        message.putString("encodedBody", base64("20% off today"));
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(message));
        // Each message is posted under id 1, so reading id 1 gets the one just delivered, which
        // replaces the one before.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static Intent tap(Notification notification) {
        // The intent saved inside the PendingIntent is what a tap would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
    }

    @Test
    public void eachTypePostsANotificationWhoseTapOpensItsScreen() {
        Backend.signIn(1);
        Notification main = push("notificationType", "MainScreen");
        assertEquals("Ride offer", main.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off today", main.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(main).getComponent().getClassName());

        Intent promotion = tap(push("notificationType", "PromotionScreen"));
        assertEquals(DiscountActivity.class.getName(), promotion.getComponent().getClassName());
        assertTrue(promotion.getBooleanExtra("fromPushNotification", false));
        assertTrue(prefs().getBoolean("isNewPromo", false));

        Intent membership = tap(push("notificationType", "MembershipScreen"));
        assertEquals(SubscriptionActivity.class.getName(), membership.getComponent().getClassName());
        assertTrue(membership.getBooleanExtra("fromPushNotification", false));
        assertTrue(prefs().getBoolean("isNewMembership", false));

        Intent selfie = tap(push("notificationType", "Selfie", "promotionEventId", "12"));
        assertEquals(CameraActivity.class.getName(), selfie.getComponent().getClassName());
        assertEquals(12, selfie.getIntExtra("promotionEventId", 0));

        Intent redirect = tap(push("notificationType", "Redirect", "redirectUrl", "https://bikeshare.example/offers"));
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals("https://bikeshare.example/offers", redirect.getDataString());

        // An Announcement has no content intent, so tapping it opens nothing.
        assertNull(push("notificationType", "Announcement").contentIntent);
    }

    @Test
    public void signedOutATapOpensLoginAndAPictureGoesInTheAppsOwnView() {
        // The picture comes from a file URI of a PNG in the repository, so loading it needs no
        // network.
        String picture = Paths.get("stubs/server/in/net/telneren/server/notification.png").toAbsolutePath().toUri().toString();
        Notification notification = push("notificationType", "PromotionScreen", "imageUrl", picture);
        // Signed out, the tap goes to login even for a promotion; the picture is added as the
        // big-picture extra.
        assertEquals(LoginActivity.class.getName(), tap(notification).getComponent().getClassName());
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        // Inflating the RemoteViews into a throwaway parent shows the title and text were set on
        // the views of the app's own layout.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Ride offer", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("20% off today", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
    }

    @Test
    public void aNewTokenIsRegisteredForTheSignedInUser() {
        Backend.signIn(1);
        // The token reaches the stub server asynchronously; the wait is for user 1's entry, keyed
        // by 1L, to appear in the identity map.
        service.onNewToken("f3c9a7d2e1b04c58");
        Backend.waitFor(() -> server.map.identities.containsKey(1L));
        assertEquals("f3c9a7d2e1b04c58", server.map.identities.get(1L).get("fcmToken").getAsString());
    }
}
