/*
 * Application subclass that installs MultiDex when its base context is attached. On creation it
 * registers the low-importance notification channel that NOTIFICATION_CHANNEL_ID identifies.
 */
package in.net.telneren;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

public class App extends Application{

    public static final String NOTIFICATION_CHANNEL_ID = "TelnerenChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    public void createNotificationChannel(){

        // Notification channels exist only from API 26; on older versions no channel is registered
        // and nothing else happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Telneren Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if(manager != null)
                manager.createNotificationChannel(notificationChannel);
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded afterwards.
        MultiDex.install(this);
    }
}
