/*
 * Receives Firebase Cloud Messaging events: each new token is sent to the backend with the
 * device's Android ID, and each incoming data message becomes a system notification.
 * onMessageReceived reads the stored user id from the shared preferences file, optionally
 * downloads an image, and picks the screen to open from the notificationType key. It also sets
 * promo or membership flags in that same preferences file, then builds and posts the notification.
 * Every field it uses, title and body included, comes from the data map, not from a notification
 * payload.
 */
package in.net.telneren.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.net.telneren.R;
import in.net.telneren.domain.UserIdentityDomain;
import in.net.telneren.services.UserIdentityService;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

public class TelnerenMessagingService extends FirebaseMessagingService {


    private static final String TAG = "FCM Service";

    @Override
    public void onNewToken(String token) {

        sendRegistrationToServer(token, this);
    }

    /**
     * Wraps the token and the ANDROID_ID secure setting in a UserIdentityDomain and hands it to
     * UserIdentityService to save, passing this service as the context.
     */
    private void sendRegistrationToServer(String token, Context context) {
        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UserIdentityDomain userIdentityDomain = new UserIdentityDomain();
        userIdentityDomain.setFcmToken(token);
        userIdentityDomain.setDeviceId(device_id);
        new UserIdentityService().saveUserIdentity(userIdentityDomain, context);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Everything runs inside one try block. Any exception thrown along the way ends the method
        // with no notification posted: a missing notificationType, a non-numeric promotionEventId
        // or a malformed Base64 field, for example.
        try {
            // Same preferences file name as the wallet and payment screens in this package, so
            // flags written here are visible there.
            SharedPreferences sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);

            long userId = sp.getLong("telneren_userId", 0);

            Bitmap image = null;
            {
                String imageUrl = remoteMessage.getData().get("imageUrl");
                // An absent imageUrl key or an empty string means no image. FCM runs this
                // method off the main thread, so the blocking download is allowed here.
                if (imageUrl != null && !imageUrl.equals("")) {
                    try {
                        URL url = new URL(imageUrl);
                        // decodeStream returns null when the bytes are not a decodable image, so a
                        // bad URL body falls through to the text-only layout below.
                        image = BitmapFactory.decodeStream(url.openConnection().getInputStream());


                    } catch (IOException e) {
                        // A failed download only drops the image; the notification is still built
                        // and posted without it.
                        e.printStackTrace();
                    }
                }
            }
            String notificationType = remoteMessage.getData().get("notificationType");

            Intent intent = null;
            // A userId of 0 is what getLong returns when nothing is stored; it is treated as
            // signed out, and the notification opens LoginActivity whatever notificationType says.
            if (userId == 0) {
                intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // The flags are set to true before the switch; nothing in this method resets them.
                // The switch below only chooses the target screen.
                if (notificationType.equals("PromotionScreen")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("isNewPromo", true);
                    editor.apply();
                }
                if (notificationType.equals("MembershipScreen")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("isNewMembership", true);
                    editor.apply();
                }

                // A notificationType matching no case leaves intent null. The notification is then
                // posted without a tap action, because setContentIntent is skipped.
                switch (notificationType) {
                    case "MainScreen":
                        intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;

                    case "PromotionScreen":
                        intent = new Intent(this, DiscountActivity.class);
                        intent.putExtra("fromPushNotification", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        break;
                    case "MembershipScreen":
                        intent = new Intent(this, SubscriptionActivity.class);
                        intent.putExtra("fromPushNotification", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        break;
                    case "Selfie":
                        // promotionEventId must be present and numeric; null or text makes
                        // parseInt throw, and the outer catch drops the whole notification.
                        int promotionEventId = Integer.parseInt(remoteMessage.getData().get("promotionEventId"));
                        intent = new Intent(this, CameraActivity.class);
                        intent.putExtra("promotionEventId", promotionEventId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case "Redirect":

                        String redirectUrl = remoteMessage.getData().get("redirectUrl");
                        // ACTION_VIEW with the parsed URI lets whichever installed app handles
                        // that link open it, usually a browser for http links.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                }
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = null;
            String title = "";
            String body = "";

            // On Android 8.0 and above a channel is required. Creating one whose id already exists
            // does not reset the settings the user chose for it. Only on these versions do title
            // and body arrive Base64-encoded in encodedTitle and encodedBody; older versions read
            // the plain title and body keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("TelnerenChannel", "Telneren Notification", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), "TelnerenChannel");
                byte[] encodedTitle = Base64.getDecoder().decode(remoteMessage.getData().get("encodedTitle"));
                // new String decodes the bytes with the platform default charset, which is UTF-8
                // on Android.
                title = new String(encodedTitle);
                byte[] encodedBody = Base64.getDecoder().decode(remoteMessage.getData().get("encodedBody"));
                body = new String(encodedBody);
            } else {
                // The constructor without a channel id is used on pre-O devices, where channels do
                // not exist.
                mBuilder = new NotificationCompat.Builder(getApplicationContext());
                title = remoteMessage.getData().get("title");
                body = remoteMessage.getData().get("body");
            }
            mBuilder.setSmallIcon(R.drawable.notification_small_icon);
            mBuilder.setColor(getResources().getColor(R.color.notificationIcon));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.telneren_launcher_round));
            // PRIORITY_MAX matters only before Android 8.0; from then on the channel's
            // IMPORTANCE_HIGH decides how the notification is shown.
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            // With an image, a custom collapsed view shows title, body, image and time, and
            // BigPictureStyle is used when expanded. Without one, BigTextStyle shows the full
            // body.
            if (image != null) {
                RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_small);
                remoteViews.setTextViewText(R.id.notification_title, title);
                remoteViews.setTextViewText(R.id.notification_text, body);
                remoteViews.setImageViewBitmap(R.id.notification_image, image);
                // Locale.ENGLISH keeps ASCII digits whatever the device locale, so five past two
                // in the afternoon shows as 14:05.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                String currentTime = sdf.format(new Date());
                remoteViews.setTextViewText(R.id.notification_time, currentTime);
                mBuilder.setContent(remoteViews);
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)
                        .bigLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.telneren_launcher_round))
                        .setBigContentTitle(title)
                        .setSummaryText(body));
            } else {
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(body);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body));
            }
            mBuilder.setAutoCancel(true);
            // Only the default sound is requested. The vibration pattern's single entry is a 0 ms
            // initial delay with no pulse after it.
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND).setVibrate(new long[]{0L});
            if (intent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT means a later notification for an equal
                // intent overwrites the extras of the earlier pending intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingIntent);
            }
            // The fixed id 1 makes each new message replace the notification already shown instead
            // of adding another.
            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {

        }
    }
}
