/*
 * Measures distance ridden, inside a bound Android service. A RideLocationProvider created in
 * onCreate delivers fixes through the LocationCallback methods. While a ride is on, each new fix
 * adds its distance from the previous fix to a running total and reports the total to the
 * DistanceTravelledCallBack. Clients bind, call LocalBinder.getService with a context that
 * implements that callback, then drive rides with startCycling and stopCycling. Both notification
 * methods put the service in the foreground with a notification that opens MainActivity.
 */
package in.net.telneren.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import in.net.telneren.activity.MainActivity;
import in.net.telneren.activity.R;

@SuppressWarnings("WeakerAccess")
public class RideDistanceService extends Service implements RideLocationProvider.LocationCallback {


    private static final int NOTIFICATION_ID = 11;

    /**
     * Running total in metres, since Location.distanceTo returns metres; stop and start keep it,
     * and only setDistanceCovered changes it from outside.
     */
    private float mDistanceCovered = 0F;
    public boolean isCycling;


    private Location mCurrentLocation;
    /**
     * Anchor of the next segment; it moves only while cycling, or when startCycling copies the
     * current fix.
     */
    private Location mPreviousLocation;
    private IBinder mIBinder = new LocalBinder();
    private RideLocationProvider rideLocationProvider;
    private DistanceTravelledCallBack distanceTravelledCallBack;

    Intent intent;

    /**
     * Wall-clock milliseconds of the latest startCycling; zero until the first one.
     */
    private long startTime;

    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is both the Context for the location client and its LocationCallback, so
        // fixes come back into handleInitialLocation and handleNewLocation.
        rideLocationProvider = new RideLocationProvider(this, this, this);
        // Connecting is asynchronous; fixes arrive only after the client connects and the location
        // permissions check passes.
        rideLocationProvider.connect();
        isCycling = false;
        startTime = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.intent = intent;
        // The system does not recreate this service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public void handleInitialLocation(Location location) {
        // The seed fix only sets the current position and adds no distance, so startCycling can
        // anchor the first segment before any update arrives.
        mCurrentLocation = location;
    }

    @Override
    public void handleNewLocation(Location location) {
        mCurrentLocation = location;

        calculateDistance();
    }

    private void calculateDistance() {
        // Outside a ride, fixes still refresh mCurrentLocation but add nothing and notify nobody.
        if (isCycling) {
            // With no anchor yet, the first fix counts 0 m and only becomes the anchor.
            float distance = (mPreviousLocation != null) ? mPreviousLocation.distanceTo(mCurrentLocation) : 0.0f;

            // Fixes 40 m apart add 40; a 150 m jump is dropped, yet the anchor below still moves
            // to it, so the next segment is measured from the new point.
            if (distance < 100.0f)
                mDistanceCovered = mDistanceCovered + distance;

            mPreviousLocation = mCurrentLocation;

            // The callback is set only by LocalBinder.getService, which therefore has to run
            // before a ride receives fixes.
            distanceTravelledCallBack.onDistanceTravelled(mDistanceCovered);

        }
    }

    @Override
    public void onDestroy() {
        isCycling = false;
        // Disconnecting also removes the location updates when the client is connected.
        rideLocationProvider.disconnect();
    }

    public long elapsedTime() {
        // Whole seconds since the latest start; starting at 1,000,000 ms and reading at 1,065,500
        // gives 65. stopCycling does not freeze it.
        return (System.currentTimeMillis() - this.startTime) / 1000;
    }

    public float distanceCovered() {
        return  mDistanceCovered;
    }

    public void setDistanceCovered(float distanceCovered) {
        this.mDistanceCovered = distanceCovered;
    }

    public boolean isCycling() {
        return isCycling;
    }

    public void startCycling() {
        // Repeat calls during a ride are ignored, so the start time and anchor stay put.
        if (!isCycling) {
            this.startTime = System.currentTimeMillis();
            mPreviousLocation = mCurrentLocation;

            isCycling = true;

        }
    }

    public void stopCycling() {
        if (isCycling) {
            // Leaves the total and anchor as they are; the next startCycling re-anchors at the
            // current fix.
            isCycling = false;
        }
    }

    public void startForeground() {
        startForeground(NOTIFICATION_ID, createNotification());

    }

    public void stopNotification() {
        stopForeground(true);
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Telneren")
                .setSound(null)
                .setContentText("Ride in progress.")
                .setSmallIcon(R.drawable.notification_small_icon);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT, so a later PendingIntent for the same activity
        // and code updates this one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    public void startNotification(){
        // Below Android O this method does nothing, and the service does not enter the foreground
        // through it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "TelnerenChannel";
            PendingIntent pendingIntent;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            }


            // Uses the channel id above, which has to exist on O and later for the notification to
            // appear.
            Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setContentTitle("Telneren")
                    .setSound(null)
                    .setContentText("Ride in progress.")
                    .setSmallIcon(R.drawable.notification_small_icon).setContentIntent(pendingIntent)
                    .build();

            startForeground(1, notification);
        }
    }

    public class LocalBinder extends Binder {
        public RideDistanceService getService(Context context) {

            // The context has to implement DistanceTravelledCallBack, or the cast throws
            // ClassCastException; the last caller replaces any earlier callback.
            distanceTravelledCallBack = (DistanceTravelledCallBack) context;
            return RideDistanceService.this;
        }


    }

    public interface DistanceTravelledCallBack {

        void onDistanceTravelled(float distance);

    }
}
