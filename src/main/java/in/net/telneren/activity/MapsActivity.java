/*
 * Runs the main map screen of a bicycle-sharing app. It shows a styled Google map, finds the user,
 * and asks ParkingService to place station markers, either around the device's last known fix or
 * for the city of a place picked through Places autocomplete. After getMapAsync delivers the map,
 * onMapReady calls verifyLocationEnabled. That call checks the location providers and the
 * permission, then centres on the user or loads parking. On its first pass it also goes through
 * showWalkthrough, a chain of intro overlays followed by the city, gender and notification
 * dialogs. Shared state lives in instance fields and the "in.net.telneren" preferences (city,
 * gender, stats toggle, verification flag), and mMap is assigned only in onMapReady. The services
 * and the image downloader report back through the implemented callback interfaces, which mostly
 * dismiss the shared loader and show a toast or dialog.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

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
import com.google.firebase.messaging.FirebaseMessaging;

import in.net.telneren.domain.AppNotificationDomain;
import in.net.telneren.domain.UserIdentityDomain;
import in.net.telneren.fragment.CitySelectFragment;
import in.net.telneren.fragment.GenderSelectFragment;
import in.net.telneren.fragment.IdProofFragment;
import in.net.telneren.fragment.TermsConditionFragment;
import in.net.telneren.services.LoginService;
import in.net.telneren.services.NotificationsService;
import in.net.telneren.services.ParkingService;
import in.net.telneren.services.RideDistanceService;
import in.net.telneren.services.UserIdentityService;
import in.net.telneren.utils.CityScreenLauncher;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.DownloadNotificationImages;
import in.net.telneren.utils.ImageDownloadListener;
import in.net.telneren.utils.NotificationDialog;
import in.net.telneren.utils.PermissionUtils;
import in.net.telneren.utils.TelnerenToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mad.location.manager.lib.Interfaces.LocationServiceInterface;
import mad.location.manager.lib.Services.ServicesHelper;

import se.arbitur.geocoding.Callback;
import se.arbitur.geocoding.Response;
import se.arbitur.geocoding.Result;
import se.arbitur.geocoding.ReverseGeocoding;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        NavigationView.OnNavigationItemSelectedListener, CitySelectFragment.CitySelectListener,
        GenderSelectFragment.GenderSelectListener, ParkingService.ParkingCallback, PermissionUtils.PermissionResultCallback, LocationServiceInterface,
        NotificationsService.NotificationCallback, ImageDownloadListener, ParkingService.GetAvailableParkingByCityCallBack,
        LoginService.UserLogoutCallBack, MaterialIntroListener, IdProofFragment.IdProofSubmitListener {

    int AUTOCOMPLETE_REQUEST_CODE = 1;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * decide what runs after a grant. The location permission has two codes so that the same grant
     * can resume either the parking load (1) or the recentring on the user (3).
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int MY_CAMERA_REQUEST_CODE = 2;
    private static final int MY_CURRENT_LOCATION_REQUEST_CODE = 3;
    /**
     * Only the denied case of this code is handled here, by a dialog that leads to this app's
     * settings page.
     */
    private static final int REQUEST_STORAGE_READ_PERMISSION_BY_ID_PROOF_FRAGMENT = 5004;
    /**
     * Zoom used whenever the camera is centred on the user's last known location; a place picked
     * through search uses a fixed 14 instead.
     */
    private static final int DEFAULT_ZOOM = 16;
    private static final int PARKING_ZOOM = 10;
    private GoogleMap mMap;
    /**
     * Last fix from the fused provider, overwritten by getLocation, updateParkingLocation and
     * showMyCurrentLocation whenever they get a non-null result.
     */
    private Location mLastKnownLocation;
    /**
     * Gate for updateParkingLocation. It is set by validateLocationPermission or by a granted
     * location request, and cleared whenever a result for request code 1 arrives.
     */
    private boolean mLocationPermissionGranted;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    ImageView currentLocation;
    String userCity;
    /**
     * Boxed flags refreshed by verifyLocationEnabled; if a provider check throws, the value from
     * the previous check is kept.
     */
    Boolean gps_enabled = false;
    Boolean network_enabled = false;
    /**
     * Chooses what validateLocation does once permission is present: true recentres the camera on
     * the user, false reloads parking. The current-location button sets it and the refresh button
     * clears it.
     */
    boolean currentLocationFlag=false;
    RelativeLayout bookRide;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    ImageView refreshMaps, customerCare, distanceIcon, caloriesIcon, carbonIcon;
    RelativeLayout searchParking;
    ImageView userManual;
    private SharedPreferences sp;
    SharedPreferences.Editor editor;
    SwitchCompat enableUserStats;
    TextView enableUserStatsText;
    LocationManager lm;

    DrawerLayout mDrawerLayout;
    RelativeLayout signOut, toggleField;
    private Button notification;
    private TextView profileName, totalCalories, telnerenText, cityText;
    private TextView totalDistance, distanceLabel, caloriesLabel, totalCarbon, carbonLabel, version;
    private boolean isBackButtonPressedOnce = false;
    private NavigationView navigationMenu;
    private View headerView, mapView;
    private ImageView displayPhoto, cityLogo;
    /**
     * showCityChangeAlert is set from selectedCity and consumed by showCityChangeHelpText, which
     * also clears existingUser so that showCitySnackBar stops opening the gender dialog.
     */
    private boolean enableStats, showCityChangeAlert = false, existingUser = true;
    private UserIdentityService userIdentityService;
    private ParkingService parkingService;
    /**
     * Set once in onMapReady so that the first verifyLocationEnabled goes through
     * validateLocationPermission and the walkthrough; that call clears it, and later calls go to
     * validateLocation.
     */
    boolean onMapSetLocation = false;
    private LoginService loginService;
    private CustomLoaderDialog loadingView;
    /**
     * Taken from the launching intent's LoadNotification extra; showNotifications fetches once and
     * then clears it.
     */
    boolean loadNotification = false;
    /**
     * Notifications are downloaded one at a time: index points to the next entry of
     * appNotificationDomains to fetch, and each finished download is appended to
     * appNotificationImageBitmaps.
     */
    List<AppNotificationDomain> appNotificationDomains = new ArrayList<>();
    List<AppNotificationDomain> appNotificationImageBitmaps = new ArrayList<>();
    int index = 0;
    private RelativeLayout logoOnMap;
    private static final int ACTION_LOCATION_SOURCE_SETTINGS = 2;
    /**
     * Usage ids for the seven walkthrough steps, drawn at random for each activity instance.
     * onUserClicked compares the id handed back by the intro view against these fields to pick the
     * next step.
     */
    private String INTRO_Tar1 = Integer.toString(new Random().nextInt()),
            INTRO_Tar2 = Integer.toString(new Random().nextInt()),
            INTRO_Tar3 = Integer.toString(new Random().nextInt()),
            INTRO_Tar4 = Integer.toString(new Random().nextInt()),
            INTRO_Tar5 = Integer.toString(new Random().nextInt()),
            INTRO_Tar6 = Integer.toString(new Random().nextInt()),
            INTRO_Tar7 = Integer.toString(new Random().nextInt());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Both services are handed this activity, which implements their callback interfaces
        // (ParkingCallback, GetAvailableParkingByCityCallBack, UserLogoutCallBack).
        parkingService = ParkingService.getInstance();
        parkingService.setActivityInstance(this);
        loginService = LoginService.getInstance();
        loginService.setActivityInstance(this);
        userIdentityService = UserIdentityService.getInstance();
        //specify the location manager
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Registers this activity as a LocationServiceInterface; its locationChanged method has an
        // empty body.
        ServicesHelper.addLocationServiceInterface(this);
        loadingView = new CustomLoaderDialog(this);
        // The loader stays up until onMapReady dismisses it, so the screen is covered while the
        // map loads.
        loadingView.show();
        bookRide = findViewById(R.id.maps_bookride);
        refreshMaps = findViewById(R.id.maps_refresh);
        customerCare = findViewById(R.id.btn_customer_care);
        currentLocation = findViewById(R.id.current_location);
        toggleField = findViewById(R.id.maps_toggle);
        searchParking=findViewById(R.id.searchParking);
        userManual = findViewById(R.id.maps_manual);
        notification = findViewById(R.id.notification);
        telnerenText = findViewById(R.id.telnerenText);
        logoOnMap = findViewById(R.id.logo_on_map);
        cityText = findViewById(R.id.city_text);
        cityLogo = findViewById(R.id.city_logo);
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Decides whether showNotifications, at the end of the first-run dialog chain, fetches app
        // notifications.
        loadNotification = getIntent().getBooleanExtra("LoadNotification", false);

        // Read before initNavigationDrawer, which uses enableStats to set the switch and the stat
        // colours.
        enableStats = sp.getBoolean("enableUserStats", true);
        // Must run before the signOut and enableUserStats listeners below, because it looks up
        // those views.
        initNavigationDrawer();

        // Two cities get their own logo, label and hidden app text over the map. Any other stored
        // value, including the empty default, leaves the layout as inflated.
        switch (userCity = sp.getString("userCity", "")) {
            case "Imphal":
                logoOnMap.setVisibility(View.VISIBLE);
                telnerenText.setVisibility(View.GONE);
                cityText.setText("ISCL");
                cityLogo.setImageResource(R.drawable.imphal_logo);
                break;
            case "Shivamogga":
                logoOnMap.setVisibility(View.VISIBLE);
                telnerenText.setVisibility(View.GONE);
                cityText.setText("SSCL");
                cityLogo.setImageResource(R.drawable.shivamogga_logo);
                break;
        }
        //Google places api initialization
        if (!Places.isInitialized())
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            // The client is connected in onStart and disconnected in onStop; onConnected then
            // requests updates with the request built by createLocationRequest.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            createLocationRequest();
        }
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // When the stored verificationRequired flag is set, the ID-proof dialog comes first and
        // its submit callback, onIdProofSubmit, goes on to the camera check; otherwise the camera
        // check runs at once.
        bookRide.setOnClickListener((view) -> {
            if (sp.getBoolean("verificationRequired", false))
                showVerifyIdentityProof();
            else
                validateCameraPermission();
        });

        // Clearing the flag makes validateLocation reload parking around the user instead of only
        // recentring.
        refreshMaps.setOnClickListener((view) -> {
            currentLocationFlag=false;
            verifyLocationEnabled();
        });

        customerCare.setOnClickListener((view) -> {
            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(helpIntent);
        });

        // Setting the flag makes validateLocation only recentre on the user, or request permission
        // with code 3 so that the grant resumes the same action.
        currentLocation.setOnClickListener(v -> {
            currentLocationFlag=true;
            verifyLocationEnabled();
        });

        // registerForActivityResult has to be called while the activity is being created, so the
        // launcher is registered here and captured by the search button's listener below.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Moves the camera to the picked place at zoom 14 and passes its
                        // coordinates to setAddress, which resolves a city and asks for that
                        // city's parking. The loader shown here stays up until that request
                        // reports back.
                        if (result.getResultCode() == RESULT_OK) {
                            Place place = Autocomplete.getPlaceFromIntent(result.getData());
                            LatLng latLng = place.getLatLng();
                            loadingView.show();
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                            setAddress(latLng.latitude, latLng.longitude);
                        }
                        else if (result.getResultCode() == AutocompleteActivity.RESULT_ERROR) {
                            Status status = Autocomplete.getStatusFromIntent(result.getData());
                            Log.d("Status Autocomplete",status.toString());
                            loadingView.dismiss();
                            showToastMessage("Error occurred, Please try again");
                        }
                        else if (result.getResultCode() == RESULT_CANCELED) {
                            loadingView.dismiss();
                        }
                    }
                });

        searchParking.setOnClickListener((view) -> {
            // Only the ID, name and coordinates are requested; getLatLng is the only field read
            // from the result.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
            Intent startAutocomplete = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(MapsActivity.this);
            launcher.launch(startAutocomplete);
        });

        // Runs on each creation, so the push token and device id are sent every time this screen
        // is built.
        updateUserIdentity();

        // On Yes the loader is shown and handed to loginService together with this activity; No
        // closes the dialog with no further action.
        signOut.setOnClickListener(view -> new DialogBox.Builder(MapsActivity.this)
                .setTitle("Confirm your action")
                .setMessage("Are you sure you want to log out?")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Yes")
                .setNegativeBtnText("No")
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.ic_sign_out)
                .isCancellable(true)
                .OnPositiveClicked(() -> {
                    loadingView.show();
                    loginService.userLogout(MapsActivity.this, loadingView);
                })
                .OnNegativeClicked(() -> {
                })
                .build());

        toggleField.setOnClickListener((view) -> {
            mDrawerLayout.openDrawer(GravityCompat.START);
        });

        // The switch's new checked state decides the branch. The preference is written at once,
        // while the label and colours are refreshed only when the dialog's OK is tapped.
        enableUserStats.setOnClickListener(view -> {
                if (enableUserStats.isChecked()) {
                    enableStats = true;
                    batteryWarning();
                    editor.putBoolean("enableUserStats", true).apply();
                } else if (!enableUserStats.isChecked()) {
                    enableStats = false;
                    disableUserStatDialog();
                    editor.putBoolean("enableUserStats", false).apply();
                }
        });

        userManual.setOnClickListener(v -> {
            Intent userManualIntent = new Intent(getApplicationContext(), UserManualActivity.class);
            startActivity(userManualIntent);
        });

        notification.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), NotificationsActivity.class));
        });

        // getMapAsync calls onMapReady later, and mMap is null until then. mapView is kept so that
        // onMapReady can reach the map's view hierarchy.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapView = mapFragment.getView();

        // A ride-distance service left running is stopped when this screen is created.
        if (isRideServiceRunning(RideDistanceService.class))
            stopService(new Intent(MapsActivity.this, RideDistanceService.class));
    }

    private void initNavigationDrawer() {
        mDrawerLayout = findViewById(R.id.drawerMapLayout);
        navigationMenu = findViewById(R.id.nav_view);
        navigationMenu.setNavigationItemSelectedListener(this);
        headerView = navigationMenu.getHeaderView(0);
        displayPhoto = headerView.findViewById(R.id.display_image);
        profileName = headerView.findViewById(R.id.profile_name);
        signOut = findViewById(R.id.sign_out);
        totalDistance = headerView.findViewById(R.id.totalDistance);
        totalCalories = headerView.findViewById(R.id.totalCalories);
        totalCarbon = headerView.findViewById(R.id.totalCarbon);
        enableUserStats = headerView.findViewById(R.id.enable_user_stats);
        enableUserStatsText = headerView.findViewById(R.id.enable_user_stats_text);
        distanceIcon = headerView.findViewById(R.id.distance_icon);
        caloriesIcon = headerView.findViewById(R.id.calories_icon);
        carbonIcon = headerView.findViewById(R.id.carbon_icon);
        distanceLabel = headerView.findViewById(R.id.textView6);
        caloriesLabel = headerView.findViewById(R.id.textView5);
        carbonLabel = headerView.findViewById(R.id.textView7);
        version = findViewById(R.id.app_version);

        version.setText("Version 7.0.7");
        navigationMenu.setItemIconTintList(null);
        // The profile photo preference holds a URI string and takes priority. Without it, "Male"
        // gets the boy avatar, any other non-empty gender gets the girl avatar, and an empty
        // gender keeps the layout default.
        String profilePic = sp.getString("telneren_profilePhoto", null);
        String displayName = sp.getString("telneren_displayName", "");
        profileName.setText(displayName);

        if (profilePic != null) {
            Uri imageUri = Uri.parse(profilePic);
            displayPhoto.setImageURI(imageUri);
        } else {
            String gender = sp.getString("userGender", "");
            if (gender != null && !gender.equals("")) {
                if (gender.equals("Male")) {
                    displayPhoto.setImageResource(R.drawable.profile_image_boy);
                } else {
                    displayPhoto.setImageResource(R.drawable.profile_image_girl);
                }
            }
        }

        // The stored distance is divided by 1000 for display, and calories and carbon are 25 and
        // 250 per unit of that, rounded. For a stored 4200 the header shows 4.20, 105 and 1050.
        totalDistance.setText(String.format(Locale.US,"%.2f", sp.getFloat("totalDistance", 0) / 1000));
        totalCalories.setText(String.format(Locale.US,"%.0f", sp.getFloat("totalDistance", 0) * 25 / 1000));
        totalCarbon.setText(String.format(Locale.US,"%.0f", sp.getFloat("totalDistance", 0) * 250 / 1000));
        enableOrDisableUserStatIcons();
    }

    /**
     * Keeps the switch, its label and the six stat text colours in line with enableStats. It is
     * called at start-up, after either stats dialog's OK, and from the first-run stats dialog.
     */
    private void enableOrDisableUserStatIcons() {
        if (enableStats) {
            enableUserStatsText.setText("Disable user stats");
            enableUserStats.setChecked(true);
            totalDistance.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
            totalCalories.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
            totalCarbon.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
            distanceLabel.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
            caloriesLabel.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
            carbonLabel.setTextColor(ContextCompat.getColor(this, R.color.darkShade));
        } else {
            enableUserStatsText.setText("Enable user stats");
            enableUserStats.setChecked(false);
            totalDistance.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
            totalCalories.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
            totalCarbon.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
            distanceLabel.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
            caloriesLabel.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
            carbonLabel.setTextColor(ContextCompat.getColor(this, R.color.colorGrey));
        }
    }

    /**
     * Resolves a locality for the coordinates with the platform Geocoder, asking for one result. A
     * locality found goes straight to getAvailableParkingByCity. No result, a null locality or an
     * IOException falls back to the web reverse geocoder in geoCodeAPI.
     */
    public void setAddress(double latitute, double longitute) {
        Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
        List<Address> addresses;
        try {
            // The old markers are removed before the new city's parking is placed.
            mMap.clear();
            addresses = gcd.getFromLocation(latitute, longitute, 1);
            // no address found: fall back to the geocoding API
            String localityName = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0).getLocality();
            if (localityName == null)
                geoCodeAPI(latitute, longitute);
            else
                parkingService.getAvailableParkingByCity(localityName, mMap, latitute, longitute, loadingView);
        } catch (IOException e) {
            e.printStackTrace();
            geoCodeAPI(latitute, longitute);
        }
    }

    /**
     * Web reverse-geocoding fallback using the maps key. The answer arrives in the callback, which
     * either requests parking for the first result's leading text or dismisses the loader.
     */
    private void geoCodeAPI(double latitude, double longitude) {
        Callback callback = new Callback() {
            @Override
            public void onResponse(Response response) {
                Result[] results = response.getResults();
                // The text before the first comma of the first result is used as the city name.
                // Results run from the most specific place, the locality, to the state and the
                // country, which are not cities. With no results, no parking request is made and
                // the loader is dismissed here.
                if (results.length == 0) {
                    loadingView.dismiss();
                    return;
                }
                // For a first result formatted as "Shivamogga, Karnataka, India", the request is
                // made for "Shivamogga".
                String[] cityName = results[0].getFormattedAddress().split(",");
                mMap.clear();
                parkingService.getAvailableParkingByCity(cityName[0], mMap, latitude, longitude, loadingView);
            }

            @Override
            public void onFailed(Response response, IOException exception) {
                // A failed request closes the loader and shows a generic toast, and no parking is
                // requested.
                loadingView.dismiss();
                showToastMessage("Error occurred, Please try again");
            }
        };
        new ReverseGeocoding(latitude, longitude, getResources().getString(R.string.google_maps_key))
                .setLocationTypes("ROOFTOP")
                .setResultTypes("country")
                .setResultTypes("administrative_area_level_1")
                .setResultTypes("locality")
                .isSensor(true)
                .fetch(callback);
    }

    /**
     * Sends the FCM registration token together with the device's ANDROID_ID to
     * UserIdentityService. A failed token task sends nothing. The catch covers only exceptions
     * thrown while setting up the request, not those inside the listener.
     */
    private void updateUserIdentity() {
        try {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful())
                            return;

                        // Get new FCM registration token
                        String token = task.getResult();
                        UserIdentityDomain userIdentityDomain = new UserIdentityDomain();
                        userIdentityDomain.setFcmToken(token);
                        userIdentityDomain.setDeviceId(android_id);
                        userIdentityService.saveUserIdentity(userIdentityDomain, getApplicationContext());
                    });
        } catch (Exception ex) {
            Log.e(ex.getMessage(), ex.toString());
        }
    }

    /*
     * Handling runtime permissions
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is reset only on a location request's result, so a camera or storage request
        // leaves it as it was. Only the first entry of grantResults is checked.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
            mLocationPermissionGranted = false;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Permission granted
            switch (requestCode) {
                // The permission is checked again before setMyLocationEnabled. showWalkthrough
                // runs in both branches, so the first-run chain continues even after the error
                // toast.
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    mLocationPermissionGranted = true;

                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                        mMap.setMyLocationEnabled(true);
                    else
                        showError("Location permission is required");
                    showWalkthrough();
                    break;

                // A granted camera request goes straight on to the QR scanner.
                case MY_CAMERA_REQUEST_CODE:
                    showQRScanner(this, getApplicationContext());
                    break;
                // A grant made for code 3 only recentres the camera; it does not set
                // mLocationPermissionGranted.
                case MY_CURRENT_LOCATION_REQUEST_CODE:
                    showMyCurrentLocation();
                    break;
            }

        } else {
            //Permission not granted
            if (requestCode == MY_CAMERA_REQUEST_CODE) {
                showError("Camera permission is required");
            } else if (requestCode == REQUEST_STORAGE_READ_PERMISSION_BY_ID_PROOF_FRAGMENT) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                String msg = "Go to Settings to grant required storage permission";
                builder.setTitle("Alert for Permission").setMessage(msg)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package" URI with this app's package name opens the details
                                // page of this app in system settings.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showError("Go to settings and enable storage permission");
                            }
                        }).show();
            } else {
                showError("Location permission is required");
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned before anything else here, since every later map call depends on it.
        mMap = googleMap;
        mMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                        this, R.raw.map_style_custom));
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setCompassEnabled(false);
        // Closes the loader shown in onCreate; later loads show it again themselves.
        loadingView.dismiss();
        // The built-in location button is turned off; the layout's own current_location button
        // does the recentring.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // My Location button
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and place it at the top
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 150, 0, 0);
        }

        // getInfoWindow returns a full view, so the Maps API uses it as the whole window and
        // getInfoContents is not used.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.view_custominfo_window, null, false);
                TextView title = view.findViewById(R.id.loc_title);
                TextView cycleAvailable = view.findViewById(R.id.cycle_available);
                LinearLayout ebicycleLinearLayout = view.findViewById(R.id.ebicycle_available_lay);
                TextView ebicycleAvailable = view.findViewById(R.id.ebicycle_available);
                LinearLayout scooterLinearLayout = view.findViewById(R.id.scooter_available_lay);
                TextView scooterAvailable = view.findViewById(R.id.scooter_available);

                // The flags are read each time a window opens, so a change of city takes effect
                // without rebuilding the adapter.
                boolean isScooterAvailableForCity = sp.getBoolean("escooterAvailableForUserCity",false);
                boolean isEBicycleAvailableForCity = sp.getBoolean("ebicycleAvailableForUserCity",false);

                title.setText(marker.getTitle());

                // The snippet is a comma-separated list of counts. Index 0 is always the bicycle
                // count, and the optional counts follow. With both flags on, the order is
                // e-bicycle then scooter, so "5,2,1" shows 5, 2 and 1. With only one flag on, that
                // count sits at index 1, so "5,3" shows 5 and 3 in whichever row is enabled. The
                // city-search markers and the searched-location pin hold one text without counts.
                final String[] snippet = marker.getSnippet().split(",");
                cycleAvailable.setText(snippet[0]);
                // A single entry turns both optional rows off whatever the flags say, leaving only
                // the first value shown.
                if (snippet.length == 1) {
                    isScooterAvailableForCity = false;
                    isEBicycleAvailableForCity = false;
                }

                if(isScooterAvailableForCity && isEBicycleAvailableForCity) {
                    ebicycleLinearLayout.setVisibility(View.VISIBLE);
                    ebicycleAvailable.setText(snippet[1]);
                    scooterLinearLayout.setVisibility(View.VISIBLE);
                    scooterAvailable.setText(snippet[2]);
                }
                else {
                    if(isScooterAvailableForCity) {
                        scooterLinearLayout.setVisibility(View.VISIBLE);
                        scooterAvailable.setText(snippet[1]);
                    }
                    else {
                        scooterLinearLayout.setVisibility(View.GONE);
                    }

                    if(isEBicycleAvailableForCity) {
                        ebicycleLinearLayout.setVisibility(View.VISIBLE);
                        ebicycleAvailable.setText(snippet[1]);
                    }
                    else {
                        ebicycleLinearLayout.setVisibility(View.GONE);
                    }
                }

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // This listener takes over from the one set above. Returning true consumes the click, so
        // the map neither moves to the marker nor opens its default window; the custom window is
        // opened here instead.
        mMap.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            return true;
        });

        // Makes the verifyLocationEnabled call just below take the first-run path through
        // validateLocationPermission and the walkthrough.
        onMapSetLocation=true;

        verifyLocationEnabled();

        mMap.setOnInfoWindowClickListener(marker -> {
            double lat = marker.getPosition().latitude;
            double lng = marker.getPosition().longitude;
            // Coordinates are appended as text: a marker at 12.9, 75.5 gives
            // "google.navigation:q=12.9,75.5&mode=d", and setPackage sends the intent to the maps
            // app named below.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng + "&mode=d"));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        });
    }

    /**
     * Saves the last known position as "lat,lng" under user_location, for example "12.9,75.5". It
     * is checked against the coarse permission. A failed task, a null fix or any exception leaves
     * the stored value unchanged.
     */
    @SuppressLint("MissingPermission")
    public void getLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        mLastKnownLocation = task.getResult();
                        String location = String.format("%s,%s", mLastKnownLocation.getLatitude(),
                                mLastKnownLocation.getLongitude());
                        editor.putString("user_location", location);
                        editor.apply();
                    }
                });
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void locationChanged(Location mLocation) {
    }

    /**
     * Asks for high-accuracy updates every 10 000 ms, delivered no faster than every 5000 ms. The
     * request is used by onConnected.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs only when mLocationPermissionGranted is set. With a fix it clears the map, shows the
     * loader, centres at DEFAULT_ZOOM and asks ParkingService for bicycles around that point,
     * passing showCityChangeAlert. A null fix leaves the map and the loader as they were.
     */
    private void updateParkingLocation() {
        try {
            if (mLocationPermissionGranted) {
                @SuppressLint("MissingPermission")
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            mMap.clear();
                            loadingView.show();
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                    mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                            parkingService.getAvailableBicycles(mLastKnownLocation.getLatitude(),
                                    mLastKnownLocation.getLongitude(), mMap, showCityChangeAlert);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            showError("Exception occurred");
        }
    }

    /**
     * First-run path. With permission it turns on the location layer, saves the position and
     * starts the walkthrough. Without it, it asks with code 1, and a grant for that code also
     * leads to showWalkthrough.
     */
    private void validateLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            mMap.setMyLocationEnabled(true);
            getLocation();
            showWalkthrough();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Path for later calls. The request code follows currentLocationFlag, so the permission result
     * resumes the action the user asked for.
     */
    private void validateLocation(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if(currentLocationFlag)
                showMyCurrentLocation();
            else
                updateParkingLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, currentLocationFlag ?
                            MY_CURRENT_LOCATION_REQUEST_CODE : PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * With both providers off it asks the user to open location settings, and nothing else runs.
     * Otherwise the first call after the map is ready takes the permission and walkthrough path,
     * and later calls take validateLocation.
     */
    public void verifyLocationEnabled(){
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled)
            askLocationService();
        else
            if(onMapSetLocation) {
                onMapSetLocation=false;
                validateLocationPermission();
            }
           else
            validateLocation();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the task, so the ride screen replaces this one and Back
     * does not return here.
     */
    @Override
    public void showRideExists(String message) {
        loadingView.dismiss();
        showToastMessage(message);
        Intent exitIntent = new Intent(getApplicationContext(), RideActivity.class);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(exitIntent);
    }

    /**
     * The OK button leads to the city-change help only when a city was just picked through
     * selectedCity.
     */
    @Override
    public void showNoCycles() {
        loadingView.dismiss();
        new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage("No bicycles available in your location")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .OnPositiveClicked(() -> {
                    if (showCityChangeAlert) {
                        showCityChangeHelpText();
                    }
                })
                .build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Updates are sent to onLocationChanged. A SecurityException, raised when location permission
     * is missing, is printed and no updates are requested.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (mGoogleApiClient != null && mLocationRequest != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    /**
     * Not cancellable, so one button must be chosen. OK opens system location settings. Cancel
     * runs nothing, so no parking is loaded until the user taps refresh or current location again.
     */
    public void askLocationService() {
        new DialogBox.Builder(this)
                .setTitle("Turn on location service")
                .setMessage("Please enable Location Service in your mobile phone and try again")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .setNegativeBtnText("Cancel")
                .setNegativeBtnBackground("#FFA9A7A8")
                .isCancellable(false)
                .OnPositiveClicked(() ->
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_LOCATION_SOURCE_SETTINGS))
                .OnNegativeClicked(() -> {
                })
                .build();
    }

    /**
     * Parking markers are in place. The loader is closed, and a just-picked city leads on to the
     * help text.
     */
    @Override
    public void mapLoadSuccess() {
        loadingView.dismiss();
        if (showCityChangeAlert) {
            showCityChangeHelpText();
        }
    }

    /**
     * Replaces the list and starts downloading the entry at index. onDownload then starts each
     * next download until index reaches the list size.
     */
    @Override
    public void onNotificationsReceived(List<AppNotificationDomain> appNotificationDomains) {
        this.appNotificationDomains = appNotificationDomains;
        loadingView.dismiss();
        if(!appNotificationDomains.isEmpty()){
            // downloadNotificationImage and show notification
            new DownloadNotificationImages(this, this.loadingView, true).execute(appNotificationDomains.get(index));
            index++;
        }
    }

    @Override
    public void onNotificationError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * Clearing both flags makes the help show only once and stops showCitySnackBar from reopening
     * the gender dialog. OK goes on to the gender step.
     */
    public void showCityChangeHelpText() {
        showCityChangeAlert = false;
        existingUser = false;
        loadingView.dismiss();
        new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage("Use profile screen to change the logged in city")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .OnPositiveClicked(new DialogListener() {
                    @Override
                    public void OnClick() {
                        showGenderDialog();
                    }
                })
                .build();
    }

    private void showQRScanner(Context context, Context applicationContext) {
        Intent scanIntent = new Intent(applicationContext, UnlockActivity.class);
        context.startActivity(scanIntent);
    }

    /**
     * With camera permission the scanner opens at once; otherwise the grant for
     * MY_CAMERA_REQUEST_CODE opens it from onRequestPermissionsResult.
     */
    public void validateCameraPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            showQRScanner(this, getApplicationContext());
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Connecting here and disconnecting in onStop limits location updates to the time the screen
     * is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Connect the client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting the client invalidates it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * An open drawer is closed first. Otherwise the app exits only on a second press within 5000
     * ms: a press at 0 s shows the toast, a press at 3 s exits, and a press at 6 s finds the flag
     * reset and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (isBackButtonPressedOnce) {
            super.onBackPressed();
        } else {
            isBackButtonPressedOnce = true;
            showToastMessage("Press again to close Telneren");
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackButtonPressedOnce = false;
                }
            }, 5000);
        }
    }

    /**
     * Empties the task, so the profile screen replaces this one; the extra marks that no ride is
     * running.
     */
    public void showProfile(View view) {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("EXTRA_RIDE_EXISTS", false);
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(profileIntent);
    }

    /**
     * Keeps this screen on the back stack and marks the profile as opened from the tutorial.
     */
    public void showProfile() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("EXTRA_FROM_TUTORIAL", true);
        startActivity(profileIntent);
    }

    /**
     * Empties the task, so after sign-out Back cannot return to the map.
     */
    @Override
    public void showLogin() {
        showToastMessage("You are now signed out");
        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /**
     * Each known menu id opens its screen. The drawer closes for any item, and returning true
     * marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.my_wallet_menu) {
            Intent walletIntent = new Intent(getApplicationContext(), WalletActivity.class);
            startActivity(walletIntent);
        } else if (itemId == R.id.promotions_menu) {
            Intent discountIntent = new Intent(getApplicationContext(), DiscountActivity.class);
            startActivity(discountIntent);
        } else if (itemId == R.id.my_rides_menu) {
            Intent rideIntent = new Intent(getApplicationContext(), RidesActivity.class);
            startActivity(rideIntent);
        } else if (itemId == R.id.terms_menu) {
            Intent termsIntent = new Intent(getApplicationContext(), TermsActivity.class);
            startActivity(termsIntent);
        } else if (itemId == R.id.help_menu) {
            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(helpIntent);
        } else if (itemId == R.id.referal_menu) {
            Intent referralIntent = new Intent(getApplicationContext(), ReferralActivity.class);
            startActivity(referralIntent);
        } else if (itemId == R.id.rates_menu) {
            Intent ratesIntent = new Intent(getApplicationContext(), RatesActivity.class);
            startActivity(ratesIntent);
        } else if (itemId == R.id.subscription_menu) {
            Intent membershipIntent = new Intent(getApplicationContext(), SubscriptionActivity.class);
            startActivity(membershipIntent);
        } else if (itemId == R.id.about_us) {
            Intent aboutUsIntent = new Intent(getApplicationContext(), AboutUsActivity.class);
            startActivity(aboutUsIntent);
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The icons are refreshed on each resume, so flags changed on other screens show when the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        //show the "new" icon when a new promotion/membership is flagged
        if (sp.getBoolean("isNewPromo", false)) {
            navigationMenu.getMenu().findItem(R.id.promotions_menu).setIcon(R.drawable.ic_promo_new);
        } else {
            navigationMenu.getMenu().findItem(R.id.promotions_menu).setIcon(R.drawable.ic_promotions);
        }


        if (sp.getBoolean("isNewMembership", false)) {
            navigationMenu.getMenu().findItem(R.id.subscription_menu).setIcon(R.drawable.ic_membership_new);
        } else {
            navigationMenu.getMenu().findItem(R.id.subscription_menu).setIcon(R.drawable.ic_membership);
        }
    }

    /**
     * firstDialog is cleared as soon as the dialog appears, whatever the choice. The dialog is not
     * cancellable, so one of the two buttons must be chosen.
     */
    public void showUserStatDialog() {
        editor.putBoolean("firstDialog", false).apply();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle("Enable user stats.")
                .setMessage("By enabling user stats in Telneren, you will be able to track distance travelled and calories " +
                        "burnt during cycling.\n" +
                        "You can skip now and enable this later in settings.\n\nNote: Enabling user stats might increase battery consumption.")
                .setPositiveButton("Enable", (dialog, which) -> {
                    editor.putBoolean("enableUserStats", true).apply();
                    enableStats = true;
                    enableOrDisableUserStatIcons();
                })
                .setNegativeButton("Skip", (dialog, which) -> {
                    editor.putBoolean("enableUserStats", false).apply();
                    enableStats = false;
                    enableOrDisableUserStatIcons();
                })
                .setCancelable(false)
                .create();
        builder.show();
    }

    /**
     * With no stored city it opens CitySelectFragment, whose selectedCity callback restarts the
     * location flow. With a city it loads parking directly. Any fragment tagged "dialog" is
     * removed first, and the transaction is added to the back stack.
     */
    public void showCityDialog() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String city = sp.getString("userCity", "");
        if (city.equals("")) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            CitySelectFragment citySelectFragment = CitySelectFragment.newInstance();
            citySelectFragment.show(ft, "fragment_edit_name");
        } else {
            updateParkingLocation();
        }
    }

    /**
     * With no stored gender it opens the gender picker, whose selectedGender callback continues to
     * the city screen and notifications. With a gender it goes straight to notifications.
     */
    public void showGenderDialog() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String gender = sp.getString("userGender", "");
        if (gender == null || gender.equals("")) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            GenderSelectFragment genderSelectFragment = GenderSelectFragment.newInstance();
            genderSelectFragment.show(ft, "edit_gender");
        } else {
            showNotifications();
        }
    }

    public void showNotifications() {
        String city = sp.getString("userCity", "");
        if (!city.equals("") || city != null) {
            // The fetch happens at most once per launch flag. The loader stays up until
            // onNotificationsReceived or onNotificationError reports back.
            if (loadNotification) {
                loadNotification = false;
                loadingView.show();
                new NotificationsService(this).getAppNotifications();
            }
        }
    }

    /**
     * The city screen opens, sliding in, only when CityScreenLauncher does not treat the stored
     * city as a default city.
     */
    public void showCity() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String city = sp.getString("userCity", "");
        CityScreenLauncher cityScreenLauncher = CityScreenLauncher.getInstance();
        if (!cityScreenLauncher.isDefaultCity(city)) {
            Intent intent = new Intent(getApplicationContext(), CityActivity.class);
            startActivity(intent);
            MapsActivity.this.overridePendingTransition(R.anim.goup, R.anim.godown);
        }
    }

    /**
     * Without stored terms it shows TermsConditionFragment; with them it loads parking directly.
     */
    public void showTermsDialog() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String prevTerms = sp.getString("Terms", "");
        if (prevTerms.equals("")) {
            // Create and show the dialog.
            FragmentManager fm = getSupportFragmentManager();
            TermsConditionFragment termsConditionFragment = TermsConditionFragment.newInstance();
            termsConditionFragment.show(fm, "fragment_edit_name");
        } else {
            updateParkingLocation();
        }
    }

    /**
     * Stores whether a city was picked and restarts the location flow. Since onMapReady has
     * already cleared onMapSetLocation, this call goes through validateLocation.
     */
    @Override
    public void selectedCity(String city, boolean selected) {
        showCityChangeAlert = selected;
        verifyLocationEnabled();
    }

    @Override
    public void selectedGender(String selectedGender) {
        // The avatar choice repeats the one made in initNavigationDrawer, using the newly picked
        // gender.
        String profilePic = sp.getString("telneren_profilePhoto", null);
        if (profilePic != null) {
            Uri imageUri = Uri.parse(profilePic);
            displayPhoto.setImageURI(imageUri);

        } else {
            if (selectedGender != null) {
                if (selectedGender.equals("Male")) {
                    displayPhoto.setImageResource(R.drawable.profile_image_boy);
                } else {
                    displayPhoto.setImageResource(R.drawable.profile_image_girl);
                }
            }
        }

        // isCityShow defaults to true and is cleared right after, so the city screen opens only on
        // the first gender pick.
        if (sp.getBoolean("isCityShow", true)) {
            showCity();
            editor.putBoolean("isCityShow", false).apply();
        }
        showNotifications();
    }

    /**
     * Compares each running service's class name with the given class; an empty list gives false.
     */
    private boolean isRideServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showCitySnackBar() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // "Not selected" appears only when the key is absent; an empty stored city shows an empty
        // name.
        String message = "Current city :  " + sp.getString("userCity", "Not selected");
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
        if (existingUser) {
            showGenderDialog();
        }
    }

    /**
     * Besides the loader and the toast, a just-picked city leads on to the city-change help, so
     * the first-run chain still continues after an error.
     */
    @Override
    public void showError(String error) {
        loadingView.dismiss();
        showToastMessage(error);
        if (showCityChangeAlert) {
            showCityChangeHelpText();
        }
    }

    /**
     * Not cancellable, so the OK button, which refreshes the icons and colours, is the only way
     * out.
     */
    public void batteryWarning() {
        new DialogBox.Builder(this)
                .setTitle("User Stats Enabled")
                .setMessage("Now you can track distance travelled and calories burnt during cycling. \n\nNote : Enabling user stats might increase battery consumption.")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> enableOrDisableUserStatIcons())
                .build();
    }

    /**
     * Not cancellable, so the icons and colours are refreshed by OK.
     */
    public void disableUserStatDialog() {
        new DialogBox.Builder(this)
                .setTitle("User Stats Disabled")
                .setMessage("You won't be able to track distance travelled and calories burnt during cycling.")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> enableOrDisableUserStatIcons())
                .build();
    }

    @Override
    public void showNoParking() {
            new DialogBox.Builder(this)
                    .setTitle("Stations unavailable")
                    .setMessage("Sorry, we do not have a parking space in the selected location.")
                    .setPositiveBtnBackground("#FF8000")
                    .setPositiveBtnText("OK")
                    .isCancellable(false)
                    .OnPositiveClicked(()-> {})
                    .build();
    }

    @Override
    protected void onDestroy() {
        // Closing a showing loader before the activity goes avoids leaving a window attached to a
        // destroyed activity.
        if(loadingView!=null && loadingView.isShowing()){
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each finished image is appended and the dialog is shown with the whole list so far. With
     * three notifications: the first download starts in onNotificationsReceived (index 1), then
     * the calls here start entries 1 and 2 (index 3), and the third call finds index equal to the
     * size and stops after showing all three.
     */
    @Override
    public void onDownload(AppNotificationDomain appNotificationDomain) {
        appNotificationImageBitmaps.add(appNotificationDomain);
        NotificationDialog.show(this, appNotificationImageBitmaps);
        if(index < appNotificationDomains.size()) {
            new DownloadNotificationImages(this, loadingView, false).execute(appNotificationDomains.get(index));
            index++;
        }
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(this, message);
    }
    
    /**
     * Without a stored city it starts the intro overlays at the book-ride button, and the last
     * step calls showCityDialog. With a city it goes straight to showCityDialog.
     */
    public void showWalkthrough() {
        String city = sp.getString("userCity","");
        if(city.equals("")){
            showIntro(bookRide, INTRO_Tar1, "Click here to scan QR code and start your Ride", ShapeType.RECTANGLE, Focus.MINIMUM, true);
        } else {
            showCityDialog();
        }
    }

    /**
     * Each finished step starts the next one. Step 5 both opens the drawer and points at the stats
     * switch inside it, and step 7 closes the drawer and hands over to the city dialog.
     */
    @Override
    public void onUserClicked(String materialIntroViewId) {
        if ( materialIntroViewId == INTRO_Tar1) {
            showIntro(refreshMaps, INTRO_Tar2 , "Click here to refresh the map data", ShapeType.CIRCLE, Focus.ALL, false);
        }
        if( materialIntroViewId == INTRO_Tar2) {
            showIntro(customerCare, INTRO_Tar3 , "Click here to contact us", ShapeType.CIRCLE, Focus.ALL, false );
        }
        if( materialIntroViewId == INTRO_Tar3) {
            showIntro(searchParking, INTRO_Tar4 , "Click here to search available parking spot on map", ShapeType.CIRCLE, Focus.ALL, false );
        }
        if( materialIntroViewId == INTRO_Tar4) {
            showIntro(toggleField, INTRO_Tar5 , "Click here to open menu and access in app setting.", ShapeType.CIRCLE, Focus.ALL, false );
        }
        if( materialIntroViewId == INTRO_Tar5) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        if( materialIntroViewId == INTRO_Tar5) {
            showIntro(enableUserStats, INTRO_Tar6 , "Click here to enable or disable user stats. " +
                    "\nBy enabling user stats in Telneren, you will be able to track distance travelled and calories " +
                    "burnt during cycling.\n\nNote: Enabling user stats might increase battery consumption.", ShapeType.CIRCLE, Focus.ALL, false);
        }
        if( materialIntroViewId == INTRO_Tar6) {
            showIntro(profileName, INTRO_Tar7 , "Click here to view profile.", ShapeType.CIRCLE, Focus.ALL, false);
        }
        if( materialIntroViewId == INTRO_Tar7) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            showCityDialog();
        }
    }

    /**
     * Shows one overlay after a 200 ms delay with the given id. This activity is the listener, so
     * dismissing the overlay calls onUserClicked with that id.
     */
    public void showIntro(View targetView, String usageId,  String infoText, ShapeType shapeType, Focus focus, boolean dotAnimationEnabled) {
        new MaterialIntroView.Builder(this)
                .enableDotAnimation(dotAnimationEnabled)
                .setFocusType(focus)
                .setIdempotent(true)
                .setDelayMillis(200)
                .enableFadeAnimation(true)
                .setShape(shapeType)
                .setInfoText(infoText)
                .setTarget(targetView)
                .setListener(this)
                .setUsageId(usageId)
                .show();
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
     * Needs both fine and coarse permission. It turns on the location layer and recentres at
     * DEFAULT_ZOOM without reloading parking. A null fix leaves the camera where it is, and
     * exceptions are swallowed.
     */
    public void showMyCurrentLocation(){
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                    mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                        }
                     }
                  });
               }
        } catch (Exception e) {

        }

    }

    public void showVerifyIdentityProof() {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment gets this activity as its IdProofSubmitListener, so submitting leads to
        // onIdProofSubmit.
        IdProofFragment idProofFragment = IdProofFragment.newInstance(this);
        idProofFragment.show(fm, "id_proof");
    }

    @Override
    public void onIdProofSubmit() {
        // After ID proof is submitted, the flow continues as if book-ride had been tapped without
        // verification.
        validateCameraPermission();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
