package in.net.telneren.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Connects a GoogleApiClient to Play services location. It first delivers one last-known fix, then
 * streams accuracy-filtered updates to LocationCallback.
 */
public class RideLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = RideLocationProvider.class.getSimpleName();

    /**
     * Request code the resolving Activity receives back in onActivityResult.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


    private final GoogleApiClient mGoogleApiClient;
    private final LocationRequest mLocationRequest;
    private final RideLocationProvider.LocationCallback mLocationCallback;
    private final Context mContext;
    private RideDistanceService rideDistanceService;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    private Task<Location> locationResult;

    /**
     * The service is used for permission checks. The context is used to build the clients and to
     * resolve connection failures.
     */
    public RideLocationProvider(RideDistanceService rideDistanceService, Context context, RideLocationProvider.LocationCallback callback) {
        this.rideDistanceService = rideDistanceService;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationCallback = callback;

        // Create the location mLocationRequest
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                .setFastestInterval(5 * 1000)  // 5 seconds, in milliseconds
                .setSmallestDisplacement(10.0F);

        this.mContext = context;

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Connect to the service.
     */
    public void connect() {
        mGoogleApiClient.connect();
    }

    /**
     * Disconnect to the service, also while it is still connecting.
     */
    public void disconnect() {
        // Location updates can only be removed from a connected client. A client still connecting
        // is disconnected as well, so it never goes on to request updates.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /*
     * Called by Location Services once the location client is connected.
     *
     * Continue by requesting location updates.
     */
    @Override
    public void onConnected(Bundle bundle) {

        // Both fine and coarse permission must be granted. Otherwise no fix is fetched, no updates
        // are requested and no callback runs.
        if (ActivityCompat.checkSelfPermission(rideDistanceService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rideDistanceService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Before requesting location updates, request the most recent location
            locationResult = mFusedLocationProviderClient.getLastLocation();
            locationResult.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // The last location, when the device has one, seeds the position. Periodic
                    // updates are requested either way.
                    if (task.isSuccessful() && task.getResult() != null) {
                        // getLastLocation() could return null in rare cases when
                        // location services aren't available or there's no stored
                        // location value.
                        Location mCurrentLocation = task.getResult();

                        // This goes through handleInitialLocation so the seed fix adds no
                        // distance.
                        mLocationCallback.handleInitialLocation(mCurrentLocation);
                    }
                    // Begin receiving location updates

                    startPeriodicUpdates();
                }
            });
        }

    }

    /**
     * Register with the LocationServices framework to receive periodic
     * location updates.
     */
    private void startPeriodicUpdates() {

        // A client disconnected while the last location was awaited requests nothing.
        if (mGoogleApiClient.isConnected() && ActivityCompat.checkSelfPermission(rideDistanceService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rideDistanceService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates come back to onLocationChanged on this object, and disconnect() removes this
            // same listener.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes with an accuracy radius of 100 m or more are dropped. A fix without accuracy
        // reports 0.0 and passes.
        if (location.getAccuracy() < 100.0) {
            mLocationCallback.handleNewLocation(location);
        }
    }

    /**
     * When RideDistanceService builds this provider, the context is a Service, not an Activity. In
     * that case no resolution is started and only the error code is logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // the error.
        if (result.hasResolution() && mContext instanceof Activity) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult((Activity) mContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // Otherwise just log the error code
            Log.i(TAG, "Location services connection failed with code "
                    + result.getErrorCode());
        }
    }

    public interface LocationCallback {

        void handleNewLocation(Location location);

        void handleInitialLocation(Location location);
    }
}
