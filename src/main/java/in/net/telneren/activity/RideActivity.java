/*
 * Runs the screen for a ride in progress: a map of parking spots, a running ride timer, the
 * distance reported by a bound tracking service, and the buttons that continue, turn off or end
 * the ride. Service singletons are handed this activity and answer through the callback interfaces
 * it implements, so most flows start with a request here and finish in a callback further down.
 * Ending a ride tries to take the last device location, may search for or read the vehicle over
 * Bluetooth, and then passes distance, location and the flags useLocation and bluetoothPaired to
 * RideService. Which Bluetooth path runs depends on the company id that showRideInfo saves in
 * shared preferences. The preferences, the loader dialog and the text on the unlock button (which
 * doubles as the scooter's on/off state) are shared by many of these callbacks.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import in.net.telneren.R;
import in.net.telneren.bluetooth.BluetoothLockManager;
import in.net.telneren.bluetooth.BounceEScooterBluetoothGatt;
import in.net.telneren.bluetooth.BounceEScooterCallBackHandler;
import in.net.telneren.bluetooth.ConcoxBTLockCallBackHandler;
import in.net.telneren.bluetooth.ConcoxBluetoothGatt;
import in.net.telneren.bluetooth.LockCallbackHandler;
import in.net.telneren.bluetooth.OmniBTBluetoothGatt;
import in.net.telneren.bluetooth.OmniBTLockCallBackHandler;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.domain.AppNotificationDomain;
import in.net.telneren.domain.BounceEScootersCommandDomain;
import in.net.telneren.domain.RideDomain;
import in.net.telneren.domain.RideInfoDomain;
import in.net.telneren.fragment.RideInfoFragment;
import in.net.telneren.fragment.TurnOnTroubleInfoFragment;
import in.net.telneren.services.LoginService;
import in.net.telneren.services.NotificationsService;
import in.net.telneren.services.ParkingService;
import in.net.telneren.services.RideDistanceService;
import in.net.telneren.services.RideService;
import in.net.telneren.services.UserService;
import in.net.telneren.services.TelnerenEScooterService;
import in.net.telneren.utils.BatteryLevelDialog;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.DownloadNotificationImages;
import in.net.telneren.utils.ImageDownloadListener;
import in.net.telneren.utils.NotificationDialog;
import in.net.telneren.utils.PermissionUtils;
import in.net.telneren.utils.TelnerenToast;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.arbitur.geocoding.Callback;
import se.arbitur.geocoding.Response;
import se.arbitur.geocoding.Result;
import se.arbitur.geocoding.ReverseGeocoding;

/**
 * Implements one callback interface per service or helper because each reports back through its
 * own; the setActivityInstance calls in onCreateMethod register this instance with the singletons
 * that need it.
 */
public class RideActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationView.OnNavigationItemSelectedListener,
        RideService.rideCallBack, NotificationsService.NotificationCallback, ImageDownloadListener, RideDistanceService.DistanceTravelledCallBack,
        ParkingService.GetAvailableParkingByCityCallBack, LoginService.UserLogoutCallBack, UserService.ShowBatteryDetailsCallBack,
        RideService.GetBounceEScooterTravelRangeDetailsCallBack, PermissionUtils.PermissionResultCallback,
        TelnerenEScooterService.TelnerenEscooterModuleCallBack {

    /**
     * Permission request codes; onRequestPermissionsResult switches on them, so these four values
     * must stay distinct from one another.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Zoom used when centring on the device; a place picked through search is shown at zoom 14
     * instead.
     */
    private static final int DEFAULT_ZOOM = 16;
    private static final int MY_CAMERA_REQUEST_CODE = 2;
    private static final int MY_CURRENT_LOCATION_REQUEST_CODE = 3;
    private static final int BLUETOOTH_PERMISSIONS_REQUEST_CODE = 4;
    private static final int PARKING_ZOOM = 10;
    int AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * enableStats mirrors the enableUserStats preference, eScooter is true when the ride's vehicle
     * type id is 4, and useLocation and bluetoothPaired are filled while ending a ride and sent
     * with the end ride request.
     */
    boolean enableStats, eScooter, useLocation, bluetoothPaired, loadNotification;
    private boolean isServiceBound;
    /**
     * location holds "lat,lng" of the fix taken when ending a ride and stays "0,0" when none is
     * taken; bounceEScooterPassword is stored by showBatteryDetails and passed to the
     * BounceEScooterBluetoothGatt setups.
     */
    String qrCode, location = "0,0", userCity, bounceEScooterPassword;
    float rideDistance;
    /**
     * currentLocationFlag tells validateLocation to centre on the device (true) or reload parking
     * (false); only the two map buttons change it, so it stays set between taps.
     */
    Boolean currentLocationFlag = false, gps_enabled = false, network_enabled = false;
    BluetoothLockManager lockManager;
    OmniBTBluetoothGatt omniBTBluetoothGatt;
    private TelnerenIoTBluetoothGatt telnerenEScooterBluetoothGatt;
    ConcoxBluetoothGatt concoxBluetoothGatt;
    SharedPreferences.Editor editor;
    private UserService userService;
    private TelnerenEScooterService telnerenEScooterService;
    private SharedPreferences sp;
    LoginService loginService;
    ParkingService parkingService;
    ImageView currentLocation, closeTime, timeBikeIcon;
    private ImageView cityLogo, distanceInfoIcon;
    private Chronometer timer;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    LocationManager lm;
    private GoogleMap mMap;
    private Location mLastKnownLocation;
    private LinearLayout showCard;
    private NavigationView navigationMenu;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout signOut, logoOnMap, timerCard, viewBatteryLevelLay, unlockInfoTag;
    private boolean mLocationPermissionGranted, isBackButtonPressedOnce = false;
    private CustomLoaderDialog loadingView;
    private TextView totalDistance, totalCalories, totalCarbon, telnerenText, cityText, bikeDistance;
    Button searchParking;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private CircleImageView displayPhoto;
    private TextView profileName;
    private View mapView;
    Button tryUnlockButton, unlockTroubleInfo;
    ImageView caloriesIcon, carbonIcon, distanceIcon, unlockButtonIcon;
    TextView unlockTroubleInfoText, distanceLabel, caloriesLabel, carbonLabel, unlockButtonText, enableUserStatsText, timeBikeNo;
    RelativeLayout rideInfo;
    SwitchCompat enableUserStats;
    private RideService rideService;
    public View view = null;
    RelativeLayout continueRide, terminateRide;
    ImageView userManual, refreshMaps, findParking;
    /**
     * The first list holds the notifications from the server, the second those whose images have
     * finished downloading, in order; index points at the next notification to download.
     */
    List<AppNotificationDomain> appNotificationDomains = new ArrayList<>(), appNotificationImageBitmaps = new ArrayList<>();
    int index = 0;
    PermissionUtils permissionUtils;
    /**
     * Runs the delayed ride info reload after a turn-off request.
     */
    Handler mHandler = new Handler();
    private RideDistanceService rideDistanceService;
    ArrayList<String> permissions = new ArrayList<>();
    /**
     * Runs when bindService in startRideDistanceService connects: keeps the service reference,
     * starts tracking and its notification when stats are on, and shows the distance the service
     * has already counted, so a screen that binds again resumes from the service's total rather
     * than zero.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            isServiceBound = true;
            RideDistanceService.LocalBinder binder = (RideDistanceService.LocalBinder) service;
            rideDistanceService = binder.getService(RideActivity.this);
            initializeCyclingService();
            rideDistanceService.isCycling = true;
            setDistanceView(rideDistanceService.distanceCovered());
        }

        // The platform calls this only when the service's process goes away, not on unbindService,
        // which is why stopService clears isServiceBound itself.
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);
        // All setup runs after setContentView so that every findViewById call in onCreateMethod
        // can resolve its view.
        onCreateMethod();
    }

    /**
     * Reads preferences, registers this activity with the service singletons, finds views and
     * wires every click listener, then requests the map asynchronously. initNavigationDrawer must
     * run before profileName, displayPhoto, signOut and enableUserStats are used further down,
     * because it is what assigns those fields.
     */
    public void onCreateMethod() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Stats default to on when the user has never touched the switch.
        enableStats = sp.getBoolean("enableUserStats", true);
        editor = sp.edit();
        parkingService = ParkingService.getInstance();
        parkingService.setActivityInstance(this);
        loginService = LoginService.getInstance();
        rideService = RideService.getInstance();
        rideService.setActivityInstance(this);
        telnerenEScooterBluetoothGatt = TelnerenIoTBluetoothGatt.getInstance();
        userService = UserService.getInstance();
        telnerenEScooterService = TelnerenEScooterService.getInstance();
        telnerenEScooterService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);
        // One-shot flag from the launching intent; showNotifications clears it on first use.
        loadNotification = getIntent().getBooleanExtra("LoadNotification", false);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        userManual = findViewById(R.id.maps_manual);
        continueRide = findViewById(R.id.ride_continue);
        terminateRide = findViewById(R.id.ride_terminate);
        refreshMaps = findViewById(R.id.ride_refresh);
        findParking = findViewById(R.id.ride_parking);
        currentLocation = findViewById(R.id.current_location);
        RelativeLayout rideToggle = findViewById(R.id.ride_toggle);
        searchParking = findViewById(R.id.searchRideParking);
        Button notificationButton = findViewById(R.id.notification);
        telnerenText = findViewById(R.id.telnerenText);
        logoOnMap = findViewById(R.id.logo_on_map);
        cityText = findViewById(R.id.city_text);
        cityLogo = findViewById(R.id.city_logo);
        timer = findViewById(R.id.time);
        timerCard = findViewById(R.id.timer_card);
        timeBikeNo = findViewById(R.id.time_bike_no);
        closeTime = findViewById(R.id.close_time);
        bikeDistance = findViewById(R.id.bike_distance);
        distanceInfoIcon = findViewById(R.id.distance_info_icon);
        timeBikeIcon = findViewById(R.id.time_bike);
        viewBatteryLevelLay = findViewById(R.id.view_battery_details_lay);

        // Asks the server for the current ride; the answer arrives in showRideInfo, or in
        // showRideDoesNotExist when there is none, and sets the timer, vehicle icon and button
        // state.
        rideService.getRideInfo();
        initNavigationDrawer();
        rideInfo = findViewById(R.id.ride_info);
        unlockTroubleInfo = findViewById(R.id.unlock_trouble_info);
        tryUnlockButton = findViewById(R.id.unlock_trouble_button);
        showCard = findViewById(R.id.unlock_trouble_info_card);
        unlockInfoTag = findViewById(R.id.unlock_trouble_info_tag);
        unlockButtonText = findViewById(R.id.unlock_button_text);
        unlockButtonIcon = findViewById(R.id.unlock_button_icon);
        unlockTroubleInfoText = findViewById(R.id.unlock_trouble_text);

        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String profileImageUri = sp.getString("telneren_profilePhoto", null);
        profileName.setText(sp.getString("telneren_displayName", ""));
        qrCode = sp.getString("Telneren_VehicleNumber", "0000");

        // A stored photo URI wins; without one, the gender preference picks a drawable, "Male"
        // giving the boy image and any other non-empty value the girl image, while an empty value
        // leaves the view as it is.
        if (profileImageUri != null) {
            Uri imageUri = Uri.parse(profileImageUri);
            displayPhoto.setImageURI(imageUri);
        } else {
            String gender = sp.getString("userGender", "");
            if (gender != null && !gender.equals("")) {
                if (gender.equals("Male"))
                    displayPhoto.setImageResource(R.drawable.profile_image_boy);
                else
                    displayPhoto.setImageResource(R.drawable.profile_image_girl);
            }
        }

        userCity = sp.getString("userCity", "");

        // Only these two city values swap the app name for a city logo and short label; any other
        // value, including the empty default, keeps the default header.
        switch (userCity) {
            case "Shivamogga":
                logoOnMap.setVisibility(View.VISIBLE);
                telnerenText.setVisibility(View.GONE);
                cityText.setText("SSCL");
                cityLogo.setImageResource(R.drawable.shivamogga_logo);
                break;
            case "Imphal":
                logoOnMap.setVisibility(View.VISIBLE);
                telnerenText.setVisibility(View.GONE);
                cityText.setText("ISCL");
                cityLogo.setImageResource(R.drawable.imphal_logo);
                break;
        }

        // Places must be initialised once per process before the search button can build its
        // autocomplete intent.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        }

        // Play services client used for fused location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Builds mLocationRequest now, because onConnected needs it as soon as onStart connects
        // the client.
        createLocationRequest();

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // The button text is the state: "TURN OFF", set by showRideInfo for an unlocked scooter or
        // by onResume, sends a turn-off request, and any other text opens the QR scanner after the
        // camera permission check. Nothing happens when verifyLocationEnabled returns false, which
        // it does when location is off or the permission prompt is still open.
        continueRide.setOnClickListener(v -> {
            requestPermissions();
            checkBluetooth();
            if (verifyLocationEnabled(true)) {
                if (unlockButtonText.getText().equals("TURN OFF"))
                    turnOff();
                else
                    validateCameraPermission(RideActivity.this, getApplicationContext());
            }
        });

        // Ending a ride starts with a notice about the location delay; only the positive button
        // does anything.
        terminateRide.setOnClickListener(v -> new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage(String.format("It takes about 30 second for the location to get updated after you %s the vehicle at the destination parking.", eScooter ? "turn off" : "lock"))
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .setNegativeBtnText("Cancel")
                .setNegativeBtnBackground("#FFA9A7A8")
                .isCancellable(false)
                .OnPositiveClicked(() -> {
                    // Each failure branch below still ends the ride, only with useLocation false,
                    // so the server gets the request without a position. When
                    // verifyLocationEnabled returns false, however, nothing is sent and the user
                    // has to tap again.
                    try {
                        requestPermissions();
                        checkBluetooth();
                        if (verifyLocationEnabled(true)) {
                            loadingView.show();
                            // The last-location call needs both fine and coarse permission;
                            // missing either ends the ride without a location.
                            if (ActivityCompat.checkSelfPermission(RideActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                                    &&
                                    ActivityCompat.checkSelfPermission(RideActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                                Task locationResult = mFusedLocationProviderClient.getLastLocation();
                                locationResult.addOnCompleteListener(this, task -> {
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        mLastKnownLocation = (Location) task.getResult();
                                        // Latitude 12.5 and longitude 75.25 give "12.5,75.25",
                                        // replacing the "0,0" default.
                                        location = String.format("%s,%s", mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                                        useLocation = true;
                                        // With a Bluetooth lock configured, initBluetooth first
                                        // searches for the vehicle and its callback ends the ride
                                        // through handleDeviceFound, carrying the pairing result;
                                        // otherwise the ride ends straight away with the fix.
                                        if (sp.getBoolean("Telneren_BluetoothLock", false))
                                            initBluetooth();
                                        else
                                            terminateRide();
                                    } else {
                                        // A failed task or a null last location ends the ride
                                        // without a position.
                                        useLocation = false;
                                        terminateRide();
                                    }
                                });
                            } else {
                                useLocation = false;
                                terminateRide();
                            }
                        }
                    } catch (Exception e) {
                        useLocation = false;
                        terminateRide();
                    }

                }).OnNegativeClicked(() -> {
                })
                .build());


        // Clearing the flag makes validateLocation reload parking around the device instead of
        // only recentring.
        refreshMaps.setOnClickListener(v -> {
            currentLocationFlag = false;
            verifyLocationEnabled(false);
        });

        // The parking icon opens HelpActivity.
        findParking.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        });

        // The extra marks the manual as opened from the ride screen.
        userManual.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), UserManualActivity.class);
            i.putExtra("telneren_ride_screen", true);
            startActivity(i);
        });

        // The launching intent can ask for a tooltip pointing at the end ride button.
        if (getIntent().getBooleanExtra("end_ride_button", false)) {
            toolTip();
        }

        notificationButton.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), NotificationsActivity.class)));

        // Setting the flag makes validateLocation centre the map; it stays true until refresh is
        // tapped, so a later continue tap also recentres before opening the scanner.
        currentLocation.setOnClickListener(v -> {
            currentLocationFlag = true;
            verifyLocationEnabled(false);
        });

        // The toggle only opens the drawer; onBackPressed closes it.
        rideToggle.setOnClickListener(v -> mDrawerLayout.openDrawer(GravityCompat.START));
        // LoginService receives the loader so it can dismiss it; a successful sign out comes back
        // through showLogin.
        signOut.setOnClickListener(v -> new DialogBox.Builder(this)
                .setTitle("Confirm your action")
                .setMessage("Are you sure you want to sign out?")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Ok")
                .setNegativeBtnText("Cancel")
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.ic_sign_out)
                .isCancellable(true)
                .OnPositiveClicked(() -> {
                    loadingView.show();
                    loginService.userLogout(RideActivity.this, loadingView);
                }).OnNegativeClicked(() -> {
                })
                .build());

        // Registered during creation, since the Activity Result API requires a launcher to be
        // registered before the activity is started.
        ActivityResultLauncher<Intent> startAutoComplete = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    Place place = Autocomplete.getPlaceFromIntent(intent);

                    // getLatLng is filled because LAT_LNG is one of the fields requested by the
                    // search button.
                    LatLng latLng = place.getLatLng();
                    // The loader stays up until the parking lookup started by setAddress finishes
                    // or fails.
                    loadingView.show();

                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));

                    setAddress(latLng.latitude, latLng.longitude);

                } else if (result.getResultCode() == AutocompleteActivity.RESULT_ERROR) {
                    // An autocomplete error logs its status and hides the loader before telling
                    // the user.
                    Status status = Autocomplete.getStatusFromIntent(result.getData());
                    Log.d("Status Autocomplete", status.toString());
                    loadingView.dismiss();
                    showToastMessage("Error occurred, Please try again");
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    loadingView.dismiss();
                }
            }
        });

        searchParking.setOnClickListener(v -> {
            // Only ID, NAME and LAT_LNG are requested; the result handler above reads LAT_LNG and
            // nothing else.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);

            startAutoComplete.launch(intent);
        });

        // Switching stats on starts and binds the distance service, warns about battery use and
        // saves the choice. Switching off saves it, stops tracking, zeroes the service's distance
        // and unbinds. Either way the shown distance is reset to 0.00 km and the drawer colours
        // follow enableStats.
        enableUserStats.setOnClickListener(v -> {

            if (enableUserStats.isChecked()) {
                enableStats = true;
                startRideDistanceService();
                batteryWarning();
                editor.putBoolean("enableUserStats", true).apply();
            } else if (!enableUserStats.isChecked()) {
                enableStats = false;
                editor.putBoolean("enableUserStats", false).apply();
                // The service reference is null when no binding ever happened, in which case there
                // is nothing to stop or reset.
                if (rideDistanceService != null) {
                    stopCyclingService();
                    rideDistanceService.setDistanceCovered(0);
                    stopService();
                }
                disableUserStatDialog();
            }

            // Runs for both branches, so the distance line shows zero right after the switch
            // changes.
            setDistanceView(0);
            enableOrDisableUserStatIcons();
        });

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Tapping the ride info bar shows the timer card again after closeTime has hidden it.
        rideInfo.setOnClickListener(view -> timerCard.setVisibility(View.VISIBLE));

        closeTime.setOnClickListener(view -> timerCard.setVisibility(View.GONE));

        unlockTroubleInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eScooter)
                    showTurnOnTroubleInfo();
                else
                    showUnlockTrobleInfo();
            }
        });

        unlockInfoTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eScooter)
                    showTurnOnTroubleInfo();
                else
                    showUnlockTrobleInfo();
            }
        });

        // Hides the trouble card before retrying the scan.
        tryUnlockButton.setOnClickListener(view -> {
            showCard.setVisibility(View.GONE);
            validateCameraPermission(RideActivity.this, getApplicationContext());
        });

        viewBatteryLevelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.show();

                // Company id 16 asks the server for battery details, answered in
                // showBatteryDetails; any other id sends a module voltage read through
                // TelnerenEScooterService. The default 0 takes the second branch.
                long company_id = sp.getLong("Telneren_CompanyId", 0);
                if (company_id == 16)
                    new UserService(RideActivity.this).getBounceEScooterBatteryDetails(RideActivity.this);
                else
                    telnerenEScooterService.getVoltageReadCommand(TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ);
            }
        });

        // The info icon is visible only while stats are off; setDistanceView controls that.
        distanceInfoIcon.setOnClickListener(view -> Snackbar.make(findViewById(android.R.id.content), "User stats disabled", Snackbar.LENGTH_SHORT).show());

        // getMapAsync delivers the map to onMapReady; mapView is kept so onMapReady can look
        // inside the fragment's view hierarchy.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ridemaps);
        mapFragment.getMapAsync(this);
        mapView = mapFragment.getView();
    }

    /**
     * Shows the unlock help dialog fragment and passes it this activity; chosen by the trouble
     * links when eScooter is false.
     */
    public void showUnlockTrobleInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RideInfoFragment unlockTroubleInfoFragment = RideInfoFragment.newInstance();
        unlockTroubleInfoFragment.setRideInfo(RideActivity.this);
        unlockTroubleInfoFragment.show(fragmentManager, "fragment_edit_name");
    }

    /**
     * Scooter counterpart of showUnlockTrobleInfo, chosen by the trouble links when eScooter is
     * true.
     */
    public void showTurnOnTroubleInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TurnOnTroubleInfoFragment turnOnTroubleInfoFragment = TurnOnTroubleInfoFragment.newInstance();
        turnOnTroubleInfoFragment.setRideActivityInstance(RideActivity.this);
        turnOnTroubleInfoFragment.show(fragmentManager, "turn_on");
    }

    /**
     * Opens the QR scanner after the camera permission check, without the location and Bluetooth
     * checks that the continue button makes first.
     */
    public void unlock() {
        validateCameraPermission(RideActivity.this, getApplicationContext());
    }

    /**
     * Finds the city of a point and loads its parking. The device geocoder is asked for one
     * result; an empty list, a null locality or an IOException falls back to geoCodeAPI. The map
     * is cleared first so that old markers are gone before the new ones arrive.
     */
    public void setAddress(double lat, double lon) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this.getApplicationContext(), Locale.getDefault());
        try {
            mMap.clear();
            addresses = geocoder.getFromLocation
                    (lat, lon, 1);
            // No address from the device geocoder: fall back to the web geocoding API
            if (addresses == null || addresses.isEmpty()) {
                geoCodeAPI(lat, lon);
                return;
            }
            // Only the first result's locality is used as the city name.
            String locality = addresses.get(0).getLocality();
            if (locality == null) {
                geoCodeAPI(lat, lon);
            } else
                parkingService.getAvailableParkingByCity(locality, mMap, lat, lon, loadingView);

        } catch (IOException e) {
            e.printStackTrace();
            geoCodeAPI(lat, lon);
        }
    }

    /**
     * Reverse-geocodes through the web API. The first comma-separated part of the first formatted
     * address is passed on as the city name.
     */
    private void geoCodeAPI(double lat, double lon) {
        Callback callback = new Callback() {

            @Override
            public void onResponse(Response response) {

                Result[] results = response.getResults();
                // An empty answer is handled as a failure so the loader is dismissed and the user
                // told.
                if (results == null || results.length == 0) {
                    onFailed(response, null);
                    return;
                }

                // Results run from the most specific place, the locality, to the state and the
                // country, which are not cities.
                String fullAddress = results[0].getFormattedAddress();
                // An address "A, B, C" gives "A"; an address without a comma is passed whole.
                String[] addressParts = fullAddress.split(",");
                mMap.clear();
                parkingService.getAvailableParkingByCity(addressParts[0], mMap, lat, lon, loadingView);
            }

            @Override
            public void onFailed(Response response, IOException e) {
                loadingView.dismiss();
                showToastMessage("Error occurred, Please try again");
            }
        };

        // The location and result type filters shape what the web service returns; the callback
        // above handles the answer or the failure.
        new ReverseGeocoding(lat, lon, getResources().getString(R.string.google_maps_key))
                .setLocationTypes("ROOFTOP")
                .setResultTypes("country")
                .setResultTypes("administrative_area_level_1")
                .setResultTypes("locality")
                .isSensor(true)
                .fetch(callback);
    }

    /**
     * Sends the end ride request. Distance comes from the tracking service, or 0 when there is no
     * service reference; location, useLocation and bluetoothPaired must already be set by the
     * calling path.
     */
    public void terminateRide() {
        if (rideDistanceService != null)
            rideService.terminateRide(loadingView, rideDistanceService.distanceCovered(), location, useLocation, bluetoothPaired);
        else
            rideService.terminateRide(loadingView, 0, location, useLocation, bluetoothPaired);
    }

    /**
     * Used after a successful Bluetooth lock read; unlike terminateRide it sends no pairing flag.
     */
    private void terminateRideByBluetooth() {
        if (rideDistanceService != null)
            rideService.terminateRideByBluetooth(loadingView, rideDistanceService.distanceCovered(), location, useLocation);
        else
            rideService.terminateRideByBluetooth(loadingView, 0, location, useLocation);
    }

    /**
     * Styles the map, replaces the info window, hooks marker, map and info window taps, then
     * checks location permission, which loads parking around the device when granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fetching the Map Style JSON file in raw folder
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_custom);
        // Setting the style so that the map get's applied with the style.
        mMap.setMapStyle(mapStyleOptions);
        // The lambda set below replaces this listener; both show the info window and return true,
        // which stops the map's own marker handling.
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Layout parameters for my current location button
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            locationButton.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();

            // position at the top
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // The rule is cleared with 0 and then set with TRUE.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 168, 0, 0);
        }

        // getInfoWindow returns a full view, so getInfoContents is never consulted; title and
        // snippet come from whatever the parking lookup set on each marker.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // A new view is inflated for every window shown.
                View v = getLayoutInflater().inflate(R.layout.view_custominfo_window, null, false);
                final TextView title = v.findViewById(R.id.loc_title);
                final TextView cycleAvailable = v.findViewById(R.id.cycle_available);
                ImageView cycleLogo = v.findViewById(R.id.ride_cycleno_icon);

                title.setText(marker.getTitle());
                cycleAvailable.setText(marker.getSnippet());

                cycleLogo.setImageResource(R.drawable.ic_cycle_parking_icon_2);
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Returning true consumes the tap, so the camera does not move to the marker.
        mMap.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            return true;
        });

        // Tapping empty map hides the unlock trouble card.
        mMap.setOnMapClickListener(latLng -> showCard.setVisibility(View.GONE));

        // Runs last so the map and its listeners are ready before parking markers are loaded.
        validateLocationPermission();

        // Starts driving navigation to the tapped marker: a marker at 12.5, 75.25 gives
        // "google.navigation:q=12.5,75.25&mode=d".
        mMap.setOnInfoWindowClickListener(marker -> {
            double latitude = marker.getPosition().latitude;
            double longitude = marker.getPosition().longitude;

            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude + "&mode=d");
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage limits the intent to the named maps package instead of offering a
            // chooser.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        });
    }

    /**
     * With fine location granted, shows the device dot and loads parking now; otherwise asks, and
     * onRequestPermissionsResult does the same work when the grant arrives.
     */
    private void validateLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            mMap.setMyLocationEnabled(true);
            updateParkingLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Same behaviour as the marker lambda in onMapReady.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Opens UnlockActivity with the extra marking it as started from the ride screen.
     */
    private void showQRScanner(Context context, Context scannerContext) {
        Intent intent = new Intent(scannerContext, UnlockActivity.class);
        intent.putExtra("telneren_ride_screen", true);
        context.startActivity(intent);
    }

    /**
     * A grant runs whatever step asked for it: the location code refreshes parking, the camera
     * code opens the scanner, the current-location code centres the map, and any other code,
     * including the Bluetooth one, goes to PermissionUtils.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared first, so every result other than a granted fine-location request leaves it
        // false.
        mLocationPermissionGranted = false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    mLocationPermissionGranted = true;
                    // The grant is checked again because setMyLocationEnabled needs the permission
                    // at call time.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                        updateParkingLocation();
                    }
                    break;
                // The scanner opens as soon as the camera grant arrives, without another tap.
                case MY_CAMERA_REQUEST_CODE:
                    showQRScanner(RideActivity.this, getApplicationContext());
                    break;
                case MY_CURRENT_LOCATION_REQUEST_CODE:
                    showMyCurrentLocation();
                    break;
                default:
                    permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        } else {
            // A denied or empty result shows the camera message for the camera code, goes to
            // PermissionUtils for the Bluetooth code, and shows the location message otherwise.
            if (requestCode == MY_CAMERA_REQUEST_CODE)
                showError("Camera permission is required");
            else if (requestCode == BLUETOOTH_PERMISSIONS_REQUEST_CODE)
                permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
            else
                showError("Location permission is required");
        }
    }

    /**
     * A grant opens the scanner at once; otherwise the prompt's answer reaches
     * onRequestPermissionsResult under MY_CAMERA_REQUEST_CODE.
     */
    private void validateCameraPermission(Context context, Context qrCodeScannerContext) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            showQRScanner(context, qrCodeScannerContext);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        // Updates every 10 s, never faster than every 5 s, at high accuracy.
        mLocationRequest = new LocationRequest();

        // Set the desired interval for active location updates, in milliseconds
        mLocationRequest.setInterval(10000);

        // Explicitly set the fastest interval for location updates, in milliseconds
        mLocationRequest.setFastestInterval(5000);

        // Set the priority of the request
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting here is what triggers onConnected and the location update request.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        // With stats on, the distance service is started and bound each time the screen becomes
        // visible.
        if (enableStats)
            startRideDistanceService();
    }

    @Override
    public void onStop() {
        // Disconnecting pairs with the connect in onStart.
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Stops the distance service only when it is bound and not tracking, then always unbinds and
     * marks it unbound.
     */
    public void stopService() {
        if (isServiceBound && !rideDistanceService.isCycling())
            stopRideDistanceService();

        try {
            // unbindService throws when the connection is not bound; that case is swallowed here.
            unbindService(mServiceConnection);
        } catch (Exception e) {

        }

        isServiceBound = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        // The promotions icon is updated only once view has been set; the membership icon below is
        // updated on every resume.
        if (view != null) {
            if (sp.getBoolean("isNewPromo", false)) {
                navigationMenu.getMenu().findItem(R.id.promotions_menu).setIcon(R.drawable.ic_promo_new);
            } else {
                navigationMenu.getMenu().findItem(R.id.promotions_menu).setIcon(R.drawable.ic_promotions);
            }
        }

        if (sp.getBoolean("isNewMembership", false)) {
            navigationMenu.getMenu().findItem(R.id.subscription_menu).setIcon(R.drawable.ic_membership_new);
        } else {
            navigationMenu.getMenu().findItem(R.id.subscription_menu).setIcon(R.drawable.ic_membership);
        }

        // Refreshes the shown distance when the user returns to this screen.
        if (rideDistanceService != null)
            setDistanceView(rideDistanceService.distanceCovered());

        // Read and then cleared, so the TURN OFF state it sets is applied once.
        if (sp.getBoolean("isScooterModuleOn", false)) {
            sp.edit().putBoolean("isScooterModuleOn", false).apply();
            setButtonLayoutData("TURN OFF", R.drawable.ic_turn_off);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("ConectionSuspend", "" + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("", "onConnectionFailed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    /**
     * Requests updates with the request from createLocationRequest; without location permission
     * the SecurityException is caught and nothing is requested.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (mGoogleApiClient != null && mLocationRequest != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Opens the profile screen, telling it a ride exists.
     */
    public void showProfile(View view) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("EXTRA_RIDE_EXISTS", true);
        // The new task replaces this screen's task, so back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Gets the last known location and, if there is one, clears the map, centres at zoom 16 and
     * asks ParkingService for parking near it. Nothing happens until a grant has set
     * mLocationPermissionGranted, or when no location is known.
     */
    private void updateParkingLocation() {
        try {
            // The flag is set by validateLocationPermission or a granted fine-location result.
            if (mLocationPermissionGranted) {
                Task locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Set the map's camera position to the current location of the device.
                        mLastKnownLocation = (Location) task.getResult();
                        // Updating parking in cities
                        mMap.clear();
                        // ParkingService receives the loader so it can dismiss it when markers are
                        // drawn.
                        loadingView.show();
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                        parkingService.getAvailableParking(mLastKnownLocation.getLatitude(),
                                mLastKnownLocation.getLongitude(), mMap, loadingView);
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Back closes the drawer first; otherwise it exits only when pressed twice within 5 seconds,
     * as the posted runnable clears the flag after 5000 ms.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else if (isBackButtonPressedOnce)
            super.onBackPressed();
        else {
            // The first press only arms the flag and shows the hint.
            isBackButtonPressedOnce = true;
            showToastMessage("Press again to close Telneren");
            (new Handler()).postDelayed(() -> isBackButtonPressedOnce = false, 5000);
        }
    }

    /**
     * Success callback for ending a ride: dismisses the loader, stops tracking, opens the bill
     * with values from rideDomain and stores the new lifetime distance.
     */
    @Override
    public void showMapsActivity(RideDomain rideDomain) {
        loadingView.dismiss();

        // Tracking is stopped only when stats were on, since only then was the service started.
        if (enableStats) {
            stopCyclingService();
            stopService();
        }

        showToastMessage("Your trip has been terminated");

        // The first 16 characters of each timestamp are split at the space into a date part and a
        // time part, so the server value must be at least 16 characters long with a space inside
        // them.
        String startTimeArray[] = rideDomain.getStartTime().substring(0, 16).split(" ");
        String endTimeArray[] = rideDomain.getEndTime().substring(0, 16).split(" ");

        Intent i = new Intent(RideActivity.this, BillActivity.class);
        i.putExtra("RIDE_CODE", rideDomain.getRideCode());
        i.putExtra("RIDE_STARTDATE", startTimeArray[0]);
        i.putExtra("RIDE_STARTTIME", startTimeArray[1]);
        i.putExtra("RIDE_ENDDATE", endTimeArray[0]);
        i.putExtra("RIDE_ENDTIME", endTimeArray[1]);
        i.putExtra("RIDE_SOURCE", rideDomain.getSourceParking());
        i.putExtra("RIDE_DESTINATION", rideDomain.getDestinationParking());
        i.putExtra("RIDE_FARE", rideDomain.getRideAmount());
        i.putExtra("RIDE_DISCOUNT", rideDomain.getDiscountAmount());
        i.putExtra("RIDE_TAX", rideDomain.getTax());
        // Total is fare plus tax minus discount, e.g. 50 + 9 - 10 gives 49.
        i.putExtra("RIDE_AMOUNT", rideDomain.getRideAmount() + rideDomain.getTax() - rideDomain.getDiscountAmount());
        i.putExtra("RIDE_AMOUNTPAID", rideDomain.getAmountPaid());
        // Pending is payable minus paid, e.g. 49 payable with 40 paid leaves 9.
        i.putExtra("RIDE_PENDINGAMOUNT", (rideDomain.getAmountPayable() - rideDomain.getAmountPaid()));
        i.putExtra("FROM_RIDE", true);
        i.putExtra("RIDE_DISTANCE", rideDomain.getTravelDistance());
        i.putExtra("RIDE_FREE_RIDES", rideDomain.getFreeRidesUsed());
        i.putExtra("RIDE_SUBSCRIPTIONS", rideDomain.getUserSubscriptionRides());
        i.putExtra("VEHICLE_NUMBER", rideDomain.getVehicleNumber());
        i.putExtra("RIDES_TOTAL_TIME", rideDomain.getTotalRideTime());

        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("totalDistance", rideDomain.getTotalDistance());

        // Asks for a rating while rating_requested_count is at most 3 and the user has not rated:
        // a count of 3 still asks, 4 does not.
        if (sp.getInt("rating_requested_count", 0) <= 3 && !sp.getBoolean("rated", false)) {
            editor.putBoolean("askRateUs", true);
        }

        // One apply writes both the distance and the rating flag.
        editor.apply();
        i.putExtra("VEHICLE_TYPE_ID", rideDomain.getVehicleTypeId());
        startActivity(i);
    }

    /**
     * Error callback shared by the services and Bluetooth paths; dismisses the loader so it cannot
     * stay on screen after a failure.
     */
    @Override
    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * Both module commands are forwarded to the shared TelnerenIoTBluetoothGatt instance.
     */
    @Override
    public void moduleOff(BluetoothGatt bluetoothGatt, String macId) {
        telnerenEScooterBluetoothGatt.moduleOff(bluetoothGatt, macId);
    }

    @Override
    public void moduleOn(BluetoothGatt bluetoothGatt, String macId) {
        telnerenEScooterBluetoothGatt.moduleOn(bluetoothGatt, macId);
    }

    /**
     * Sign out success: the cleared task leaves the login screen as the only one, so back cannot
     * return to the ride.
     */
    @Override
    public void showLogin() {
        showToastMessage("You are now signed out");
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * RideService callback for ending the ride over Bluetooth; initBle picks the lock protocol
     * from the company id.
     */
    @Override
    public void terminateByBluetooth() {
        requestPermissions();
        checkBluetooth();
        initBle();
    }

    public void requestPermissions() {

        // A new PermissionUtils is made on every call; results for
        // BLUETOOTH_PERMISSIONS_REQUEST_CODE come back through onRequestPermissionsResult.
        permissionUtils = new PermissionUtils(getApplicationContext(), this);


        // Android 12 and later use BLUETOOTH_CONNECT and BLUETOOTH_SCAN; earlier versions use
        // BLUETOOTH and BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        // PermissionUtils prompts for whatever is missing; its answers arrive through the
        // callbacks at the end of this class.
        permissionUtils.check_permission(permissions, "Please grant Telneren the following permissions", BLUETOOTH_PERMISSIONS_REQUEST_CODE);

    }

    /**
     * Starts the lock check for ending by Bluetooth: company ids 10, 12, 14 and 16 first fetch a
     * key, token or command from a service, and any other id reads the lock through
     * BluetoothLockManager. The id comes from showRideInfo; when unset it is 0, which takes the
     * default branch.
     */
    public void initBle() {

        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long companyId = sp.getLong("Telneren_CompanyId", 0);

        // The stored long is narrowed to int for the switch.
        switch ((int) companyId) {
            case 10: //Telneren eScooters
                telnerenEScooterService.getTelnerenEScooterKeyCommand(3);
                break;
            case 12: //OmniBT
                new UserService(RideActivity.this).getUnlockKeyCommand();
                break;
            case 14: //ConcoxBT
                new UserService(RideActivity.this).getConcoxBTTokenCommand();
                break;
            case 16: //Bounce eScooter
                new UserService(RideActivity.this).getBounceEScooterModuleOffCommand();
                break;
            // All other company ids share the BluetoothLockManager path.
            default:
                initOmniAndVBlueBleDevice();
                break;
        }

    }

    /**
     * Connects through BluetoothLockManager and reads the lock: a locked result ends the ride by
     * Bluetooth, an unlocked one shows an error and leaves the ride open. Read failure and
     * device-not-found also dismiss the loader and show a dialog.
     */
    public void initOmniAndVBlueBleDevice() {
        lockManager = new BluetoothLockManager(this, sp, (int) sp.getLong("Telneren_CompanyId", 0));
        lockManager.setLockCallbackHandler(new LockCallbackHandler() {
            @Override
            public void onReadSuccess(boolean lockStatus) {
                // The ride ends only when the lock reads as locked.
                if (lockStatus)
                    terminateRideByBluetooth();
                else {
                    loadingView.dismiss();
                    showErrorDialog("Bicycle is not locked. Please try again after manually locking the bicycle.");
                }
            }

            @Override
            public void onReadFailed() {
                loadingView.dismiss();
                displayFailed("End ride failed", "Unable to connect to the Bluetooth device. Please contact customer support.");
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void deviceNotFound() {
                loadingView.dismiss();
                displayFailed("Bluetooth pairing failed", "Please restart your mobile bluetooth and try again or contact customer support.");
            }

            @Override
            public void onFail(String message) {

            }

            @Override
            public void onLocated(boolean bluetoothPaired) {

            }
        });
        // The manager is given operation 2; the read result arrives in the handler above.
        lockManager.initBle(2);

    }

    /**
     * Sets the lock handler and connects with operation 1. When the device reports its key byte,
     * UserService fetches the read-lock command for it; lock results go to handleRead and every
     * failure to displayFailed.
     */
    public void initOmniBTBleDevice() {
        omniBTBluetoothGatt = OmniBTBluetoothGatt.getOmniBTBluetoothGattInstance();
        omniBTBluetoothGatt.setLockCallbackHandler(new OmniBTLockCallBackHandler() {
            @Override
            public void onReadSuccess(boolean lockStatus) {
                handleRead(lockStatus);
            }

            @Override
            public void onReadFailed() {
                displayFailed("End ride failed", "Unable to connect to the Bluetooth device. Please contact customer support.");
            }

            // The key byte is sent on to UserService.getReadLockStatusCommand.
            @Override
            public void onBleCKeyFound(byte c) {
                new UserService(RideActivity.this).getReadLockStatusCommand(c);
            }

            @Override
            public void onDeviceNotFound() {
                displayFailed("Bluetooth device not found", "Please restart your mobile bluetooth and try again or contact customer support.");
            }

            @Override
            public void onFail(String message) {
                displayFailed("End ride failed", "Unable to connect to the Bluetooth device. Please contact customer support.");
            }
        });
        // The handler is set before initBluetooth so no callback arrives without it.
        omniBTBluetoothGatt.initBluetooth(1, RideActivity.this, sp);
    }

    /**
     * Posts to the main thread so it can be called from Bluetooth callbacks; the dialog also tells
     * the user to lock manually.
     */
    public void displayFailed(String title, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.dismiss();
                new DialogBox.Builder(RideActivity.this)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNote("Lock the bicycle manually before ending the ride.")
                        .setPositiveBtnBackground("#FF8000")
                        .setPositiveBtnText("OK")
                        .isCancellable(false)
                        .OnPositiveClicked(() -> {

                        }).build();
            }
        });
    }

    /**
     * Locked ends the ride by Bluetooth; unlocked dismisses the loader and shows an error on the
     * main thread, leaving the ride open.
     */
    public void handleRead(boolean isLocked) {
        if (isLocked)
            terminateRideByBluetooth();
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.dismiss();
                    showErrorDialog("Bicycle is not locked. Please lock it manually and try again.");
                }
            });

        }
    }

    /**
     * Reads with operation 4; the answer reaches the handler set in initOmniBTBleDevice, which
     * must have run first or omniBTBluetoothGatt is still null.
     */
    public void readLockStatus() {
        omniBTBluetoothGatt.read(4);
    }

    /**
     * Same flow as initOmniBTBleDevice, with a byte-array token passed to
     * getConcoxReadLockStatusCommand instead of a key byte.
     */
    public void initConcoxBTBleDevice() {
        concoxBluetoothGatt = ConcoxBluetoothGatt.getConcoxBluetoothGattInstance();
        concoxBluetoothGatt.setLockCallbackHandler(new ConcoxBTLockCallBackHandler() {

            @Override
            public void onReadSuccess(boolean lockStatus) {
                handleRead(lockStatus);
            }

            @Override
            public void onReadFailed() {
                displayFailed("End ride failed", "Unable to connect to the Bluetooth device. Please contact customer support.");
            }

            // The token bytes are passed on unchanged.
            @Override
            public void onBleTokenFound(byte[] bytes) {
                new UserService(RideActivity.this).getConcoxReadLockStatusCommand(bytes);
            }

            @Override
            public void onDeviceNotFound() {
                displayFailed("Bluetooth device not found", "Please restart your mobile bluetooth and try again or contact customer support.");
            }

            @Override
            public void onFail(String message) {
                displayFailed("End ride failed", "Unable to connect to the Bluetooth device. Please contact customer support.");
            }
        });
        concoxBluetoothGatt.initBluetooth(1, RideActivity.this, sp);
    }

    /**
     * Reads with operation 3; initConcoxBTBleDevice must have run first so concoxBluetoothGatt is
     * set.
     */
    public void readConcoxLockStatus() {
        concoxBluetoothGatt.read(3);
    }

    /**
     * Connects a new BounceEScooterBluetoothGatt with operation 3 and the password last stored by
     * setBounceEScooterPassword; success marks the scooter locked through RideService, failures
     * show a dialog on the main thread.
     */
    public void initBounceEScooterBleDevice() {
        BounceEScooterBluetoothGatt bounceEScooterBluetoothGatt = new BounceEScooterBluetoothGatt();
        bounceEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onSuccess() {
                // Only this success path reports the lock to RideService.
                rideService.setScooterLocked();
            }

            @Override
            public void onFail(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.dismiss();
                        showErrorDialog(message);
                    }
                });
            }

            @Override
            public void onDeviceNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.dismiss();
                        showErrorDialog("Bluetooth device not found. Please restart your mobile bluetooth and try again or contact customer support");
                    }
                });
            }
        });
        // bounceEScooterPassword is null unless showBatteryDetails stored one earlier.
        bounceEScooterBluetoothGatt.initBluetooth(3, RideActivity.this, sp, bounceEScooterPassword);
    }

    /**
     * Module callback from TelnerenEScooterService: connects the shared TelnerenIoTBluetoothGatt
     * with the given operation type. A module-off success marks the scooter locked, a battery
     * reading is parsed as a number and sent for a travel range estimate, and failures show a
     * toast; each callback runs its work on the main thread.
     */
    @Override
    public void initTelnerenEScooterBleDevice(int operationType) {

        telnerenEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onModuleOffSuccess(String macId) {
                // Reported through RideService rather than ending the ride here.
                runOnUiThread(() -> rideService.setScooterLocked());
            }

            @Override
            public void onDeviceNotFound(String message) {
                runOnUiThread(() -> {
                    loadingView.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFail(String message) {
                runOnUiThread(() -> {
                    loadingView.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                });
            }

            // The reading string is parsed with Double.parseDouble, e.g. "52.5" becomes 52.5.
            @Override
            public void onBatteryRead(String batteryReading) {
                runOnUiThread(() -> {
                    loadingView.dismiss();
                    rideService.getBounceEScooterTravelRangeDetails(RideActivity.this, Double.parseDouble(batteryReading));
                });
            }

            @Override
            public void onReadFailed(String message) {
                runOnUiThread(() -> {
                    loadingView.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                });
            }


        });

        // This activity is passed both as the listener and as the context source.
        telnerenEScooterBluetoothGatt.initBluetooth(this, operationType, getApplicationContext(), sp);

    }

    /**
     * Searches for the vehicle while ending a ride with location; when the device is found, each
     * branch ends in handleDeviceFound or, for the default branch, onLocated, and both call
     * terminateRide.
     */
    public void initBluetooth() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long companyId = sp.getLong("Telneren_CompanyId", 0);

        switch ((int) companyId) {
            case 10: //Telneren eScooters
                initAndSearchTelnerenEScooterBleDevice();
                break;
            case 12: //OmniBT
                initAndSearchOmniBTBleDevice();
                break;
            case 14: //ConcoxBT
                initAndSearchConcoxBTBleDevice();
                break;
            case 16: //Bounce eScooter
                initAndSearchBounceEScooterBleDevice();
                break;
            default:
                initAndSearchOmniAndVBlueBleDevice();
                break;
        }

    }

    /**
     * Only onLocated acts here; the other callbacks are empty, so a failed search never ends the
     * ride.
     */
    public void initAndSearchOmniAndVBlueBleDevice() {
        lockManager = new BluetoothLockManager(this, sp, (int) sp.getLong("Telneren_CompanyId", 0));
        lockManager.setLockCallbackHandler(new LockCallbackHandler() {
            @Override
            public void onLocated(boolean bluetoothPaired) {
                RideActivity.this.bluetoothPaired = bluetoothPaired;
                // useLocation survives only with pairing: a fix taken but pairing failed gives
                // false.
                useLocation = RideActivity.this.bluetoothPaired && useLocation;
                terminateRide();

            }

            @Override
            public void deviceNotFound() {

            }

            @Override
            public void onFail(String message) {

            }

            @Override
            public void onReadFailed() {

            }

            @Override
            public void onReadSuccess(boolean lockStatus) {

            }

            @Override
            public void onSuccess() {

            }
        });
        lockManager.initBluetooth();
    }

    /**
     * Searches with operation 5 on the shared instance and reports through handleDeviceFound.
     */
    public void initAndSearchOmniBTBleDevice() {
        OmniBTBluetoothGatt omniBTBluetoothGattInstance = OmniBTBluetoothGatt.getOmniBTBluetoothGattInstance();
        omniBTBluetoothGattInstance.setLockCallbackHandler(new OmniBTLockCallBackHandler() {
            @Override
            public void onDeviceFound(boolean bluetoothPaired) {
                handleDeviceFound(bluetoothPaired);
            }
        });
        omniBTBluetoothGattInstance.initBluetooth(5, RideActivity.this, sp);
    }

    /**
     * Searches with operation 1 on a new instance, passing the stored password.
     */
    public void initAndSearchBounceEScooterBleDevice() {
        BounceEScooterBluetoothGatt bounceEScooterBluetoothGatt = new BounceEScooterBluetoothGatt();
        bounceEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onDeviceFound(boolean bluetoothPaired) {
                handleDeviceFound(bluetoothPaired);
            }
        });
        bounceEScooterBluetoothGatt.initBluetooth(1, RideActivity.this, sp, bounceEScooterPassword);
    }

    /**
     * Uses a new TelnerenIoTBluetoothGatt rather than the shared one; device-not-found shows a
     * toast and leaves the ride open.
     */
    public void initAndSearchTelnerenEScooterBleDevice() {
        TelnerenIoTBluetoothGatt telnerenIoTBluetoothGatt = new TelnerenIoTBluetoothGatt();
        telnerenIoTBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onDeviceFound(boolean bluetoothPaired) {
                handleDeviceFound(bluetoothPaired);
            }

            @Override
            public void onDeviceNotFound(String message) {
                runOnUiThread(() -> {
                    loadingView.dismiss();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                });
            }
        });
        telnerenIoTBluetoothGatt.initBluetooth(this, 1, this, sp);
    }

    /**
     * Paired with a fix keeps useLocation true; not paired or no fix sets it false. The ride is
     * ended in every case.
     */
    public void handleDeviceFound(boolean bluetoothPaired) {
        RideActivity.this.bluetoothPaired = bluetoothPaired;
        if (RideActivity.this.bluetoothPaired && RideActivity.this.useLocation)
            useLocation = true;
        else
            useLocation = false;

        RideActivity.this.terminateRide();
    }

    /**
     * Searches with operation 4 on the shared instance and reports through handleDeviceFound.
     */
    public void initAndSearchConcoxBTBleDevice() {
        ConcoxBluetoothGatt concoxBluetoothGattInstance = ConcoxBluetoothGatt.getConcoxBluetoothGattInstance();
        concoxBluetoothGattInstance.setLockCallbackHandler(new ConcoxBTLockCallBackHandler() {

            @Override
            public void onDeviceFound(boolean bluetoothPaired) {
                handleDeviceFound(bluetoothPaired);
            }
        });
        concoxBluetoothGattInstance.initBluetooth(4, RideActivity.this, sp);
    }

    /**
     * Turns Bluetooth on when it is off; the method returns without waiting for the adapter, so
     * the steps after it run straight away.
     */
    private void checkBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // When the adapter is already on, nothing is done.
        if (!bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    showError("Please goto app settings and enable Bluetooth permission to proceed.");
                    return;
                }
                // From Android 12 the user is asked through the system dialog, which needs
                // BLUETOOTH_CONNECT.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // Before Android 12 the adapter is enabled directly without asking.
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * Finds the drawer and header views, shows the profile and lifetime totals and sets the stats
     * colours; onCreateMethod depends on the fields assigned here.
     */
    private void initNavigationDrawer() {
        mDrawerLayout = findViewById(R.id.drawerRideLayout);
        navigationMenu = findViewById(R.id.nav_view);
        navigationMenu.setNavigationItemSelectedListener(this);
        View navigationHeader = navigationMenu.getHeaderView(0);
        ImageView cover = navigationHeader.findViewById(R.id.profile_background);
        displayPhoto = navigationHeader.findViewById(R.id.display_image);
        profileName = navigationHeader.findViewById(R.id.profile_name);
        signOut = findViewById(R.id.sign_out);
        totalDistance = navigationHeader.findViewById(R.id.totalDistance);
        totalCalories = navigationHeader.findViewById(R.id.totalCalories);
        totalCarbon = navigationHeader.findViewById(R.id.totalCarbon);
        enableUserStats = navigationHeader.findViewById(R.id.enable_user_stats);
        enableUserStatsText = navigationHeader.findViewById(R.id.enable_user_stats_text);
        distanceIcon = navigationHeader.findViewById(R.id.distance_icon);
        caloriesIcon = navigationHeader.findViewById(R.id.calories_icon);
        carbonIcon = navigationHeader.findViewById(R.id.carbon_icon);
        distanceLabel = navigationHeader.findViewById(R.id.textView6);
        caloriesLabel = navigationHeader.findViewById(R.id.textView5);
        carbonLabel = navigationHeader.findViewById(R.id.textView7);

        TextView appVersion = findViewById(R.id.app_version);

        appVersion.setText(String.format("Version %s", "7.0.7"));

        // A null tint list keeps the menu icons' own colours.
        navigationMenu.setItemIconTintList(null);
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String profileImageUri = sp.getString("telneren_profilePhoto", null);
        profileName.setText(sp.getString("telneren_displayName", ""));

        if (profileImageUri != null) {
            Uri imageUri = Uri.parse(profileImageUri);
            displayPhoto.setImageURI(imageUri);
        }

        // totalDistance is in metres: 12000 shows 12.00 km, 300 calories at 25 per km and 3000 for
        // carbon at 250 per km, always with US number formatting.
        totalDistance.setText(String.format(Locale.US, "%.2f", sp.getFloat("totalDistance", 0) / 1000));
        totalCalories.setText(String.format(Locale.US, "%.0f", (sp.getFloat("totalDistance", 0) * 25 / 1000)));
        totalCarbon.setText(String.format(Locale.US, "%.0f", (sp.getFloat("totalDistance", 0) * 250 / 1000)));
        enableOrDisableUserStatIcons();
    }

    /**
     * Switch, label and colours follow enableStats: dark text when on, grey when off.
     */
    private void enableOrDisableUserStatIcons() {
        if (enableStats) {
            enableUserStatsText.setText("Disable user stats");
            enableUserStats.setChecked(true);
            totalDistance.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            totalCalories.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            totalCarbon.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            distanceLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            caloriesLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            carbonLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
        } else {
            enableUserStatsText.setText("Enable user stats");
            enableUserStats.setChecked(false);
            totalDistance.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            totalCalories.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            totalCarbon.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            distanceLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            caloriesLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            carbonLabel.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
        }
    }

    /**
     * Each menu id opens its screen; the drawer closes and the selection is consumed for every
     * item, matched or not.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.my_wallet_menu) {
            startActivity(new Intent(getApplicationContext(), WalletActivity.class));
        } else if (itemId == R.id.promotions_menu) {
            startActivity(new Intent(getApplicationContext(), DiscountActivity.class));
        } else if (itemId == R.id.my_rides_menu) {
            startActivity(new Intent(getApplicationContext(), RidesActivity.class));
        } else if (itemId == R.id.terms_menu) {
            startActivity(new Intent(getApplicationContext(), TermsActivity.class));
        } else if (itemId == R.id.help_menu) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        } else if (itemId == R.id.referal_menu) {
            startActivity(new Intent(getApplicationContext(), ReferralActivity.class));
        } else if (itemId == R.id.rates_menu) {
            startActivity(new Intent(getApplicationContext(), RatesActivity.class));
        } else if (itemId == R.id.subscription_menu) {
            startActivity(new Intent(getApplicationContext(), SubscriptionActivity.class));
        } else if (itemId == R.id.about_us) {
            startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
        }
        // Closing the drawer here means back from the opened screen shows the map.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Does nothing with stats off; otherwise starts tracking and then the notification.
     */
    private void initializeCyclingService() {
        if (enableStats) {
            rideDistanceService.startCycling();
            // API 27 and later call startNotification; API 26 and below call startForeground.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                rideDistanceService.startNotification();
            else
                rideDistanceService.startForeground();
        }
    }

    /**
     * rideDistanceService must be non-null here.
     */
    private void stopCyclingService() {
        rideDistanceService.stopCycling();
        rideDistanceService.stopNotification();
    }

    /**
     * Started as well as bound, so the service keeps running after the screen unbinds;
     * onServiceConnected runs once binding completes.
     */
    private void startRideDistanceService() {
        Intent rideDistanceServiceIntent = new Intent(RideActivity.this, RideDistanceService.class);
        startService(rideDistanceServiceIntent);
        // BIND_AUTO_CREATE would create the service even without the startService call above.
        bindService(rideDistanceServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the started service; stopService in this class calls this only once tracking has
     * ended.
     */
    private void stopRideDistanceService() {
        Intent rideDistanceServiceIntent = new Intent(RideActivity.this, RideDistanceService.class);
        stopService(rideDistanceServiceIntent);
    }

    /**
     * Shown when stats are switched on; OK reapplies the stat colours.
     */
    public void batteryWarning() {
        new DialogBox.Builder(this)
                .setTitle("User Stats Enabled")
                .setMessage("Now you can track distance travelled and calories burnt during cycling. \n\nNote : Enabling user stats might increase battery consumption.")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> enableOrDisableUserStatIcons()).build();

    }

    /**
     * Shown when stats are switched off; OK reapplies the stat colours.
     */
    public void disableUserStatDialog() {
        new DialogBox.Builder(this)
                .setTitle("User Stats Disabled")
                .setMessage("You won't be able to track distance travelled and calories burnt during cycling.")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> enableOrDisableUserStatIcons()).build();
    }

    /**
     * Answer to getRideInfo. Saves vehicle type and company id for later branches, sets icons and
     * the button by vehicle type, starts the timer and dismisses the loader.
     */
    @Override
    public void showRideInfo(RideInfoDomain info) {
        // The chronometer base is moved back by the ride time in milliseconds: 90000 shows 01:30
        // and keeps counting from there.
        timer.setBase(SystemClock.elapsedRealtime() - info.getRideTime());
        timeBikeNo.setText(info.getVehicleNumber());
        timerCard.setVisibility(View.VISIBLE);
        timer.start();
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // initBle, initBluetooth and the battery button read these two values back.
        sp.edit().putLong("Telneren_VehicleTypeId", info.getVehicleTypeId()).putLong("Telneren_CompanyId", info.getCompanyId()).apply();
        // Vehicle type 4 is the scooter case, which also shows the battery button; type 3 gets the
        // electric bike icon and every other type the bicycle icon.
        eScooter = (info.getVehicleTypeId() == 4);
        if (eScooter) {
            unlockTroubleInfoText.setText("Having trouble with turn on/off?");
            timeBikeIcon.setImageResource(R.drawable.ic_scooter_icon);
            viewBatteryLevelLay.setVisibility(View.VISIBLE);
            // A locked scooter shows TURN ON, which scans; an unlocked one shows TURN OFF, which
            // the continue button sends as a turn-off.
            if(info.isLocked())
                setButtonLayoutData("TURN ON", R.drawable.ic_scan2);
            else
                setButtonLayoutData("TURN OFF", R.drawable.ic_turn_off);
        }else if(info.getVehicleTypeId() == 3){
            unlockTroubleInfoText.setText("Having trouble with unlocking?");
            timeBikeIcon.setImageResource(R.drawable.ic_directions_electric_bike);
            setButtonLayoutData("CONTINUE", R.drawable.ic_scan2);
        }else {
            unlockTroubleInfoText.setText("Having trouble with unlocking?");
            timeBikeIcon.setImageResource(R.drawable.ic_directions_bike);
            setButtonLayoutData("CONTINUE", R.drawable.ic_scan2);
        }

        loadingView.dismiss();
    }

    /**
     * Sets the button's text and icon; the text is read by the continue listener to choose between
     * turning off and scanning.
     */
    public void setButtonLayoutData(String text, int icon_id) {
        unlockButtonText.setText(text);
        // The tint is set to white on every change so each icon matches.
        ImageViewCompat.setImageTintList(unlockButtonIcon, ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
        unlockButtonIcon.setImageResource(icon_id);
    }

    /**
     * No active ride: returns to MapsActivity and clears the task so back cannot return here.
     */
    @Override
    public void showRideDoesNotExist(String message) {
        loadingView.dismiss();
        showToastMessage(message);
        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (loadingView != null && loadingView.isShowing())
            loadingView.dismiss();
        super.onDestroy();
    }

    /**
     * Tells the user no parking exists for the chosen place; OK reapplies the stat colours.
     */
    @Override
    public void showNoParking() {
        new DialogBox.Builder(this)
                .setTitle("Stations unavailable")
                .setMessage("Sorry, we do not have a parking space in the selected location.")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> enableOrDisableUserStatIcons()).build();
    }

    /**
     * Loads notifications once per launch: the flag is cleared before the request, so a second
     * call does nothing.
     */
    public void showNotifications() {
        if (loadNotification) {
            loadNotification = false;
            loadingView.show();
            new NotificationsService(this).getAppNotifications();
        }
    }

    /**
     * Dismisses the loader first so the dialog is not hidden behind it.
     */
    public void showErrorDialog(String msg) {

        loadingView.dismiss();

        new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage(msg)
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> {

                }).build();

    }

    /**
     * All short messages on this screen go through TelnerenToast.
     */
    public void showToastMessage(String toastMessage) {
        TelnerenToast.showShort(this, toastMessage);
    }

    /**
     * Keeps the list and starts the image download chain with the first entry; onDownload fetches
     * the rest one at a time.
     */
    @Override
    public void onNotificationsReceived(List<AppNotificationDomain> appNotificationDomains) {

        this.appNotificationDomains = appNotificationDomains;
        loadingView.dismiss();

        if (!appNotificationDomains.isEmpty()) {
            // This first download is started with true, while onDownload starts the later ones
            // with false.
            new DownloadNotificationImages(this, loadingView, true).execute(appNotificationDomains.get(index));
            index++;
        }
    }

    @Override
    public void onNotificationError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * Called by the distance service; the text is set on the main thread, converting metres to km,
     * e.g. 1534 shows "1.53 km" in the default locale's number format.
     */
    @Override
    public void onDistanceTravelled(float distance) {
        try {
            runOnUiThread(() -> {
                bikeDistance.setText(String.format("%.2f km", distance / 1000));
            });
        } catch (Exception e) {

        }
    }

    /**
     * Must be called on the main thread; 0 shows "0.00 km". Stats on gives dark text and hides the
     * info icon, stats off gives grey text and shows it.
     */
    public void setDistanceView(float distance) {
        bikeDistance.setText(String.format("%.2f km", distance / 1000));

        if (enableStats) {
            bikeDistance.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.darkShade));
            distanceInfoIcon.setVisibility(View.GONE);
        } else {
            bikeDistance.setTextColor(ContextCompat.getColor(RideActivity.this, R.color.colorGrey));
            distanceInfoIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each finished image is added and the dialog shown again with all images so far, then the
     * next download starts while index is still inside the list.
     */
    @Override
    public void onDownload(AppNotificationDomain image) {
        appNotificationImageBitmaps.add(image);
        NotificationDialog.show(this, appNotificationImageBitmaps);

        // Stops once every notification has been started, e.g. with three notifications after
        // index reaches 3.
        if (index < appNotificationDomains.size()) {
            new DownloadNotificationImages(this, loadingView, false).execute(appNotificationDomains.get(index));
            index++;
        }
    }

    /**
     * Anchored to the end ride button and shown above it.
     */
    public void toolTip() {
        SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                .anchorView(terminateRide)
                .text("Click here to end ride")
                .gravity(Gravity.TOP)
                .animated(true)
                .transparentOverlay(false)
                .build();
        tooltip.show();
    }

    /**
     * Returns true only when at least one provider is on and validateLocation allows it; a
     * provider check that throws keeps the previous value of its flag.
     */
    public boolean verifyLocationEnabled(boolean forContinue) {
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Both providers off shows the settings dialog and stops the caller's flow.
        if (!gps_enabled && !network_enabled) {
            askLocationService();
            return false;
        } else {
            return validateLocation(forContinue);
        }
    }

    /**
     * The dialog's only button opens the system location settings.
     */
    public void askLocationService() {
        new DialogBox.Builder(RideActivity.this)
                .setTitle("Turn on location service")
                .setMessage("Please enable Location Service in your mobile phone and try again")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MY_CAMERA_REQUEST_CODE)).build();
    }

    /**
     * With fine location: centres the map when currentLocationFlag is set, reloads parking when
     * not continuing, and returns true in every granted case. Without it: asks for the permission
     * and returns false.
     */
    private boolean validateLocation(boolean forContinue) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (currentLocationFlag) {
                showMyCurrentLocation();
            } else if (!forContinue) {
                updateParkingLocation();
            } else {
                return true;
            }
            return true;
        } else {
            // The current-location code makes the grant recentre the map; the other code makes it
            // reload parking.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    currentLocationFlag ? MY_CURRENT_LOCATION_REQUEST_CODE : PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }
    }

    /**
     * Needs fine and coarse permission; with a known last location it centres at zoom 16. A null
     * location, a missing permission or any exception leaves the map unchanged.
     */
    public void showMyCurrentLocation() {
        try {

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the user to confirm turning off; the request is sent only from the dialog's button.
     */
    public void showTurnOffScooter(String status) {
        loadingView.dismiss();
        new DialogBox.Builder(RideActivity.this)
                .setGifResource(R.drawable.ic_turn_off)
                .setTitle("Info")
                .setMessage(status)
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Turn off")
                .isCancellable(false)
                .OnPositiveClicked(() -> {
                    // The positive button stores operation_end_ride as true, while turnOff stores
                    // false, before sending the same request.
                    sp.edit().putBoolean("operation_end_ride", true).apply();
                    loadingView.show();
                    rideService.sendTurnOffBounceScooterRequest();
                }).build();
    }

    /**
     * Flips the button to TURN ON, so the next continue tap scans instead of turning off.
     */
    public void showScooterTurnedOffDialog() {
        loadingView.dismiss();
        setButtonLayoutData("TURN ON", R.drawable.ic_scan2);
        new DialogBox.Builder(RideActivity.this)
                .setTitle("Info")
                .setMessage("Turn off successful. Try performing end ride now")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Ok")
                .isCancellable(true)
                .OnPositiveClicked(() -> {

                }).build();

    }

    /**
     * Shows the request as sent and sets TURN ON at once.
     */
    public void showTurnOffScooterRequested() {
        loadingView.dismiss();
        setButtonLayoutData("TURN ON", R.drawable.ic_scan2);
        showToastMessage("Turn off request sent successfully");
        // After 3 s the ride info is fetched again, and showRideInfo then sets the button from the
        // server's lock state.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.show();
                rideService.getRideInfo();
            }
        }, 3000);

    }

    /**
     * Same as showTurnOffScooterRequested with a different message; the 3 s reload again corrects
     * the button from the server.
     */
    public void showScooterTurnedOffMessage() {
        loadingView.dismiss();
        setButtonLayoutData("TURN ON", R.drawable.ic_scan2);
        showToastMessage("Turn off successfully");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.show();
                rideService.getRideInfo();
            }
        }, 3000);
    }

    /**
     * Turn-off from the continue button, storing operation_end_ride as false before the request.
     */
    public void turnOff() {
        loadingView.show();
        sp.edit().putBoolean("operation_end_ride", false).apply();
        rideService.sendTurnOffBounceScooterRequest();
    }

    /**
     * A password means the battery must be read over Bluetooth first; otherwise the server's
     * percentage and range go straight to the dialog.
     */
    @Override
    public void showBatteryDetails(BounceEScootersCommandDomain domain) {
        if (domain.getPassword() != null) {
            setBounceEScooterPassword(domain.getPassword());
            initAndReadBounceBleDevice();
        } else
            batteryDetailsDialog(String.valueOf(domain.geteScooterAvailableBatteryPercentage()), String.valueOf(domain.geteScooterTravelRange()));
    }

    /**
     * Connects a new BounceEScooterBluetoothGatt to read the battery; a reading is parsed and sent
     * to RideService for a travel range, and every failure is reported through showError.
     */
    public void initAndReadBounceBleDevice() {
        BounceEScooterBluetoothGatt bounceEScooterBluetoothGatt = new BounceEScooterBluetoothGatt();
        bounceEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onBatteryRead(String batteryReading) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rideService.getBounceEScooterTravelRangeDetails(RideActivity.this, Double.parseDouble(batteryReading));
                    }
                });
            }

            @Override
            public void onReadFailed(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(message);
                    }
                });
            }

            @Override
            public void onFail(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError("Bluetooth pairing failed. Please restart your mobile bluetooth and try again");
                    }
                });
            }

            @Override
            public void onDeviceNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError("Bluetooth pairing failed. Please restart your mobile bluetooth and try again");
                    }
                });
            }
        });
        // Uses operation 4 with the password stored just before by showBatteryDetails.
        bounceEScooterBluetoothGatt.initBluetooth(4, getApplicationContext(), sp, bounceEScooterPassword);
    }

    /**
     * Dismisses the loader shown by the battery button before the battery dialog appears.
     */
    @Override
    public void batteryDetailsDialog(String percentage, String travelRange) {
        loadingView.dismiss();
        BatteryLevelDialog.Builder builder = new BatteryLevelDialog.Builder(RideActivity.this)
                .setElectricScooterBatteryPercentage(percentage)
                .setElectricScooterTravelRange(travelRange);
        builder.build();
    }

    @Override
    public void PermissionGranted(int request_code) {

    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {

    }

    @Override
    public void PermissionDenied(int request_code) {

    }

    @Override
    public void NeverAskAgain(int request_code) {

    }

    /**
     * Read when the BounceEScooterBluetoothGatt setups connect; it stays set for later calls.
     */
    public void setBounceEScooterPassword(String bounceEScooterPassword) {
        this.bounceEScooterPassword = bounceEScooterPassword;
    }
}
