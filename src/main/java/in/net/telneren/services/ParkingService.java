/*
 * Fetches parking locations from the server with authenticated Retrofit calls and draws each one
 * as a Google Maps marker, whose icon and snippet reflect its bicycle, e-bicycle, scooter and
 * parking-space counts. Callers first register a MapsActivity or RideActivity through
 * setActivityInstance. Each request method then reads the auth token and user id from that
 * activity's "in.net.telneren" preferences and enqueues a call. On a response it either places
 * markers, sends a 401 to the login screen, or parses the error body into an ErrorDomain and shows
 * its message. The activity references, the preferences handle and the by-city error callback are
 * fields shared by all requests on the single instance, so the latest registration and call decide
 * which screen gets results.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.client.BicycleClient;
import in.net.telneren.client.ParkingClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.ParkingDomain;
import in.net.telneren.domain.UserParkingDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ParkingService {
    /**
     * Zoom level used with every camera move to the user's city location.
     */
    private static final int DEFAULT_ZOOM = 16;
    /**
     * Created eagerly and returned by getInstance, so every caller shares the activity and
     * callback fields below.
     */
    private static final ParkingService parkingServiceInstance = new ParkingService();
    /**
     * Built once from the shared builder. Each request makes its client interface from it with
     * retrofit.create.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    /**
     * Reassigned at the start of every request method. processGetAvailableCyclesResponse later
     * reads whichever value is current when its response arrives.
     */
    private SharedPreferences sp;
    /**
     * Set only by the MapsActivity overload. getAvailableBicycles and its response handling
     * dereference it directly, so that overload must run before them.
     */
    private MapsActivity mapsActivity;
    /**
     * Set only by the RideActivity overload and used by getAvailableParking and its callbacks.
     */
    private RideActivity rideActivity;
    /**
     * Assigned only inside getAvailableParkingByCity. It stays null until that method has run
     * once.
     */
    private GetAvailableParkingByCityCallBack getAvailableParkingByCityCallBack;
    /**
     * Holds whichever activity either overload registered last. Only getAvailableParkingByCity
     * reads it.
     */
    Activity activity;

    public static ParkingService getInstance() {
        return parkingServiceInstance;
    }

    /**
     * Registers the ride screen. This overwrites activity but leaves mapsActivity unchanged, so
     * both screen fields can be set at once.
     */
    public void setActivityInstance(RideActivity activity) {
        rideActivity = activity;
        this.activity = activity;
    }

    /**
     * Registers the map screen. After it runs, activity points here even if a RideActivity was
     * registered earlier.
     */
    public void setActivityInstance(MapsActivity activity) {
        mapsActivity = activity;
        this.activity = activity;
    }

    /**
     * Requests bicycle availability near the given point for the stored user. The response is
     * handed to processGetAvailableCyclesResponse, which draws markers on mMap and updates the
     * city feature flags.
     */
    public void getAvailableBicycles(double latitude, double longitude, final GoogleMap mMap, final boolean showCity) {
        sp = mapsActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // With no stored token, "t" is sent, so the header becomes "telnerenAuthToken t". A missing
        // user id is sent as 0.
        String authToken = sp.getString("telneren_authToken", "t");
        // A stored token "abc" gives the header value "telnerenAuthToken abc".
        authToken = "telnerenAuthToken " + authToken;
        long userId = sp.getLong("telneren_userId", 0);
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<UserParkingDomain> call = bicycleClient.getAvailableBicyclesForUser(userId, latitude, longitude, authToken);
        call.enqueue(new Callback<UserParkingDomain>() {
            @Override
            public void onResponse(Call<UserParkingDomain> call, Response<UserParkingDomain> response) {
                // Both contexts are passed along so that the 401 branch can start the login flow
                // without holding the activity.
                Context appContext = mapsActivity.getApplicationContext();
                Context application = mapsActivity.getApplication();
                processGetAvailableCyclesResponse(appContext, application, response, mMap, showCity);
            }

            @Override
            public void onFailure(Call<UserParkingDomain> call, Throwable t) {
                // Covers transport failures such as no network. HTTP error codes reach onResponse
                // instead.
                mapsActivity.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Ride-screen variant that shows only parking-space availability. The loading dialog is
     * dismissed and notifications are shown whether the call succeeds, fails or returns an error.
     */
    public void getAvailableParking(double latitude, double longitude, final GoogleMap mMap, final CustomLoaderDialog loadingView) {
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = sp.getString("telneren_authToken", "t");
        authToken = "telnerenAuthToken " + authToken;
        long userId = sp.getLong("telneren_userId", 0);
        ParkingClient parkingClient = retrofit.create(ParkingClient.class);
        Call<UserParkingDomain> call = parkingClient.getAvailableParkingForUser(userId, latitude, longitude, authToken);
        call.enqueue(new Callback<UserParkingDomain>() {
            @Override
            public void onResponse(Call<UserParkingDomain> call, Response<UserParkingDomain> response) {
                if (response.isSuccessful()) {
                    List<ParkingDomain> parkings = null;
                    UserParkingDomain userParkingDomain = null;
                    // A successful response can still have a null body, and then getParkings
                    // throws. The catch shows an error, and because userParkingDomain stays null
                    // the check below also calls showNoParking.
                    try {
                        userParkingDomain = response.body();
                        parkings = userParkingDomain.getParkings();
                    } catch (Exception e) {
                        rideActivity.showError("Internal server error");
                        e.printStackTrace();
                    }
                    if (userParkingDomain != null && parkings != null && parkings.size() > 0) {
                        for (int i = 0; i < parkings.size(); i++) {
                            // Each element is serialised and parsed back with the shared Gson to
                            // obtain a ParkingDomain for this marker.
                            ParkingDomain p = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(parkings.get(i)), ParkingDomain.class);
                            String address = p.getAddress();
                            if (p.isExcluded()) {
                                address += " (Restricted Parking)";
                            }
                            int resource;
                            String snippet = "";
                            // Examples: 3 free spaces at an excluded parking give icon_3 and "- 3
                            // Parking space available". 0 spaces give icon_1 and "No parking space
                            // available", whether or not the parking is excluded.
                            if (p.getAvilableParkingSpace() > 0) {
                                snippet = "- " + p.getAvilableParkingSpace() + " Parking space available";
                                if (p.isExcluded()) {
                                    resource = R.drawable.ic_cycle_parking_icon_3;
                                } else {
                                    resource = R.drawable.ic_cycle_parking_icon_2;
                                }
                            } else {
                                resource = R.drawable.ic_cycle_parking_icon_1;
                                snippet = "No parking space available";
                            }
                            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resource)).title(address).position(new LatLng(p.getLatitude(), p.getLongitude())).snippet(snippet));
                            // center the camera on the user's city
                            String[] geoLocations = userParkingDomain.getUserCityLocation().split(",");
                            // This runs once per parking, always to the same point. The city
                            // location must be "lat,lng", so "12.97,77.59" yields two doubles.
                            // Without a comma the index 1 access throws, and non-numeric parts
                            // throw NumberFormatException.
                            LatLng currentLatLng = new LatLng(Double.parseDouble(geoLocations[0]), Double.parseDouble(geoLocations[1]));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, DEFAULT_ZOOM));
                        }
                    } else {
                        rideActivity.showNoParking();
                    }
                } else {
                    // An expired or invalid token goes straight to the login screen, and no error
                    // message is shown.
                    if (response.code() == 401) {
                        new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            // An unreadable or malformed error body leaves errorDomain null, which
                            // falls through to the generic message below.
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        if (errorDomain != null && errorDomain.errorCode != 0) {
                            // Code 1038 gets its own screen with the server's message. Any other
                            // nonzero code shows the message as a plain error, and code 0 is
                            // treated the same as an unparsable body.
                            if (errorDomain.errorCode == 1038) {
                                rideActivity.showRideDoesNotExist(errorDomain.errorMessage);
                            } else {
                                rideActivity.showError(errorDomain.errorMessage);
                            }
                        } else {
                            rideActivity.showError("Internal server error");
                        }
                    }
                }
                // This sits after both branches, so every completed response dismisses the dialog
                // and shows notifications.
                loadingView.dismiss();
                rideActivity.showNotifications();
            }

            @Override
            public void onFailure(Call<UserParkingDomain> call, Throwable t) {
                rideActivity.showError("Unable to connect to server");
                loadingView.dismiss();
                rideActivity.showNotifications();
            }
        });
    }

    /**
     * Searches parkings around a point for the stored user. Preferences come from the activity
     * argument, not from the registered fields. Error reports go through
     * getAvailableParkingByCityCallBack.
     */
    public void searchAvailableParkingForUser(final Activity activity, double latitude, double longitude, final GoogleMap mMap, final CustomLoaderDialog loading) {
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = sp.getString("telneren_authToken", "t");
        authToken = "telnerenAuthToken " + authToken;
        long userId = sp.getLong("telneren_userId", 0);
        ParkingClient parkingClient = retrofit.create(ParkingClient.class);
        Call<UserParkingDomain> call = parkingClient.searchAvailableParkingForUser(userId, latitude, longitude, authToken);
        call.enqueue(new Callback<UserParkingDomain>() {
            @Override
            public void onResponse(Call<UserParkingDomain> call, Response<UserParkingDomain> response) {
                if (response.isSuccessful()) {
                    List<ParkingDomain> parkings = null;
                    UserParkingDomain userParkingDomain = null;
                    try {
                        userParkingDomain = response.body();
                        parkings = userParkingDomain.getParkings();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getAvailableParkingByCityCallBack.showError("Internal server error");
                        loading.dismiss();
                        return;
                    }
                    // The camera moves to the user's city before any markers are added. It moves
                    // even when the list is empty, and that case shows no further message.
                    String[] userCityLocation = userParkingDomain.getUserCityLocation().split(",");
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(userCityLocation[0]), Double.parseDouble(userCityLocation[1])), DEFAULT_ZOOM));

                    if (parkings != null && parkings.size() > 0) {
                        int resource;
                        for (int i = 0; i < parkings.size(); i++) {
                            ParkingDomain p = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(parkings.get(i)), ParkingDomain.class);
                            String address = p.getAddress();
                            if (p.isExcluded()) {
                                address += " (Restricted Parking)";
                            }
                            String cyclesAvailability = "";
                            String parkingSpaceAvailability = "";
                            // Each snippet has two lines. For example, 0 cycles and 4 spaces give
                            // "No bicycles available\nParking space available - 4".
                            if (p.getAvailableCycles() > 0) {
                                cyclesAvailability = "Biycles available - " + p.getAvailableCycles();
                            } else {
                                cyclesAvailability = "No bicycles available";
                            }
                            if (p.getAvilableParkingSpace() > 0) {
                                parkingSpaceAvailability = "Parking space available - " + p.getAvilableParkingSpace();
                            } else {
                                parkingSpaceAvailability = "No parking space available";
                            }
                            String snippet = cyclesAvailability + "\n" + parkingSpaceAvailability;
                            // A parking with either bicycles or spaces gets icon_2, or icon_3 when
                            // it is excluded. Only when both counts are zero does it get icon_1.
                            if (p.getAvilableParkingSpace() > 0 || p.getAvailableCycles() > 0) {
                                if (p.isExcluded()) {
                                    resource = R.drawable.ic_cycle_parking_icon_3;
                                } else {
                                    resource = R.drawable.ic_cycle_parking_icon_2;
                                }
                            } else {
                                resource = R.drawable.ic_cycle_parking_icon_1;
                            }
                            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resource)).title(address).position(new LatLng(p.getLatitude(), p.getLongitude())).snippet(snippet));
                        }
                    }
                } else {
                    if (response.code() == 401) {
                        // Uses the shared ValidateUserAuthorization instance, where the other two
                        // request paths create a new one.
                        ValidateUserAuthorization.instance.navigateLoginUi(activity.getApplicationContext(), activity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        if (errorDomain != null && errorDomain.errorCode != 0) {
                            getAvailableParkingByCityCallBack.showError(errorDomain.errorMessage);
                        } else {
                            getAvailableParkingByCityCallBack.showError("Internal server error");
                        }
                    }
                }
                // Reached after the success and error branches, so the dialog closes on every
                // completed response except the early return above.
                loading.dismiss();
            }

            @Override
            public void onFailure(Call<UserParkingDomain> call, Throwable t) {
                getAvailableParkingByCityCallBack.showError("Unable to connect to server");
                loading.dismiss();
            }
        });
    }

    /**
     * Lists all parkings of a city. latitude and longitude are not sent to the server; they only
     * place the "Searched location" pin.
     */
    public void getAvailableParkingByCity(String city, final GoogleMap googleMap, final double latitude, final double longitude, final CustomLoaderDialog loading) {
        // The activity registered last is the one searching (the other, if any, is gone). At least
        // one must be set, or getSharedPreferences below throws NullPointerException.
        // The chosen activity must implement GetAvailableParkingByCityCallBack, or this cast
        // throws ClassCastException. searchAvailableParkingForUser reports errors through this
        // field, so it relies on this method having run first.
        getAvailableParkingByCityCallBack = (GetAvailableParkingByCityCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = sp.getString("telneren_authToken", "t");
        authToken = "telnerenAuthToken " + authToken;
        ParkingClient parkingClient = retrofit.create(ParkingClient.class);
        Call<List<ParkingDomain>> call = parkingClient.getAvailableParkingByCity(city, authToken);
        call.enqueue(new Callback<List<ParkingDomain>>() {
            @Override
            public void onResponse(Call<List<ParkingDomain>> call, Response<List<ParkingDomain>> response) {
                if (response.isSuccessful()) {
                    ArrayList parkings = null;
                    try {
                        // The body goes through Gson into a raw ArrayList, and each element is
                        // turned back into a ParkingDomain below. A null body becomes the JSON
                        // "null", which parses back to null and leads to showNoParking.
                        parkings = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), ArrayList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (parkings != null && parkings.size() > 0) {
                        // The pin is added only when at least one parking came back, and it is
                        // placed at the caller's coordinates, not at the city location.
                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin)).title("Searched location").snippet("Zoom in to see near by parking").position(new LatLng(latitude, longitude)));
                        for (int i = 0; i < parkings.size(); i++) {

                            ParkingDomain p = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(parkings.get(i)), ParkingDomain.class);
                            String address = p.getAddress();
                            if (p.isExcluded()) {
                                address += " (Restricted Parking)";
                            }
                            String cyclesAvailability = "";
                            String parkingSpaceAvailability = "";
                            if (p.getAvailableCycles() > 0) {
                                cyclesAvailability = "Bicycles available - " + p.getAvailableCycles();
                            } else {
                                cyclesAvailability = "No bicycles available";
                            }
                            if (p.getAvilableParkingSpace() > 0) {
                                parkingSpaceAvailability = "Parking space available - " + p.getAvilableParkingSpace();
                            } else {
                                parkingSpaceAvailability = "No parking space available";
                            }
                            String snippet = cyclesAvailability + "\n" + parkingSpaceAvailability;
                            int resource;
                            if (p.getAvilableParkingSpace() > 0 || p.getAvailableCycles() > 0) {
                                if (p.isExcluded()) {
                                    resource = R.drawable.ic_cycle_parking_icon_3;
                                } else {
                                    resource = R.drawable.ic_cycle_parking_icon_2;
                                }
                            } else {
                                resource = R.drawable.ic_cycle_parking_icon_1;
                            }
                            // Icon and snippet rules match searchAvailableParkingForUser. This
                            // method never moves the camera, so the caller's view is kept.
                            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resource)).title(address).position(new LatLng(p.getLatitude(), p.getLongitude())).snippet(snippet));
                        }
                    } else {
                        // Reached for a null or empty list and also after a failed conversion
                        // above, since parkings stays null in both cases.
                        getAvailableParkingByCityCallBack.showNoParking();
                    }
                } else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(activity.getApplicationContext(), activity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (errorDomain != null && errorDomain.errorCode != 0) {
                            getAvailableParkingByCityCallBack.showError(errorDomain.errorMessage);
                        } else {
                            getAvailableParkingByCityCallBack.showError("Internal server error");
                        }
                    }
                }
                loading.dismiss();
            }

            @Override
            public void onFailure(Call<List<ParkingDomain>> call, Throwable t) {
                getAvailableParkingByCityCallBack.showError("Unable to connect to server");
                loading.dismiss();
            }
        });
    }

    /**
     * Handles the getAvailableBicycles response for the map screen. It stores the city's e-scooter
     * and e-bicycle flags, moves the camera to the user's city, then builds one marker per
     * parking. The snippet is built from comma-separated parts for bicycles and for each enabled
     * vehicle type.
     */
    private void processGetAvailableCyclesResponse(Context appContext, Context application, Response<UserParkingDomain> response, GoogleMap mMap, boolean showCity) {
        if (response.isSuccessful()) {
            List<ParkingDomain> parkings = null;
            UserParkingDomain userParkingDomain = null;
            try {
                userParkingDomain = response.body();
                parkings = userParkingDomain.getParkings();
            } catch (Exception e) {
                e.printStackTrace();
                mapsActivity.showError("Internal server error");
                mapsActivity.showCitySnackBar();
                return;
            }
            // Parsed before the preference write, so a malformed location throws before the flags
            // are saved.
            String[] userCityLocation = userParkingDomain.getUserCityLocation().split(",");
            // sp is the shared field last assigned by whichever request ran most recently. Every
            // method opens the same "in.net.telneren" file, so the editor still writes to that file.
            SharedPreferences.Editor editor = sp.edit();
            // These flags are stored for other code to read and are also copied into locals below
            // for this loop.
            editor.putBoolean("escooterAvailableForUserCity", userParkingDomain.isEscooterAvailable());
            editor.putBoolean("ebicycleAvailableForUserCity", userParkingDomain.isEbicycleAvailable());
            editor.apply();
            boolean escooterAvailable = userParkingDomain.isEscooterAvailable();
            boolean ebicycleAvailable = userParkingDomain.isEbicycleAvailable();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(userCityLocation[0]), Double.parseDouble(userCityLocation[1])), DEFAULT_ZOOM));
            if (parkings != null && parkings.size() > 0) {
                int resource;
                String snippet;
                for (int i = 0; i < parkings.size(); i++) {
                    ParkingDomain p = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(parkings.get(i)), ParkingDomain.class);
                    String address = p.getAddress();
                    snippet = "";
                    if (p.isExcluded()) {
                        address += " (Restricted Parking)";
                    }
                    // Example with both flags on: 1 bicycle, 3 e-bicycles and 0 scooters give "- 1
                    // Bicycle available,- 3 E-Bicycles available,No scooters available". The
                    // plural is chosen only for counts above 1.
                    if (p.getAvailableCycles() > 0) {
                        String cycle = " Bicycle available";
                        if (p.getAvailableCycles() > 1) {
                            cycle = " Bicycles available";
                        }
                        snippet = String.format("- %d%s", p.getAvailableCycles(), cycle);
                        if (p.isExcluded()) {
                            resource = R.drawable.ic_cycle_parking_icon_3;
                        } else {
                            resource = R.drawable.ic_cycle_parking_icon_2;
                        }
                    } else {
                        resource = R.drawable.ic_cycle_parking_icon_1;
                        snippet = "No bicycles available";
                    }

                    //check ebicycle availability
                    if (ebicycleAvailable) {
                        if (p.getAvailableEBicycles() > 0) {
                            String ebicycle = " E-Bicycle available";
                            if (p.getAvailableEBicycles() > 1) {
                                ebicycle = " E-Bicycles available";
                            }
                            snippet = String.format("%s,- %d%s", snippet, p.getAvailableEBicycles(), ebicycle);

                            if (p.isExcluded()) {
                                resource = R.drawable.ic_cycle_parking_icon_3;
                            } else {
                                resource = R.drawable.ic_cycle_parking_icon_2;
                            }
                        } else {
                            snippet = String.format("%s,No E-Bicycles available", snippet);
                        }
                    }
                    //check escooter availability
                    if (escooterAvailable) {
                        if (p.getAvailableEScooters() > 0) {
                            String scooter = " Scooter available";
                            if (p.getAvailableEScooters() > 1) {
                                scooter = " Scooters available";
                            }
                            snippet = String.format("%s,- %d%s", snippet, p.getAvailableEScooters(), scooter);

                            if (p.isExcluded()) {
                                resource = R.drawable.ic_cycle_parking_icon_3;
                            } else {
                                resource = R.drawable.ic_cycle_parking_icon_2;
                            }
                        } else {
                            snippet = String.format("%s,No scooters available", snippet);

                        }
                    }

                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resource)).title(address).position(new LatLng(p.getLatitude(), p.getLongitude())).snippet(snippet));
                }
                // Reported only when at least one marker was drawn. A null or empty list calls
                // showNoCycles instead, after the camera has already moved.
                mapsActivity.mapLoadSuccess();
            } else {
                mapsActivity.showNoCycles();
            }
        } else {
            if (response.code() == 401) {
                // Uses the contexts captured in onResponse, not mapsActivity, to open the login
                // screen.
                new ValidateUserAuthorization().navigateLoginUi(appContext, application);
            } else {
                ErrorDomain errorDomain = null;
                try {
                    errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (errorDomain != null && errorDomain.errorCode != 0) {
                    // Matched by the exact message text, not by error code. Any other nonzero-code
                    // message is shown as a plain error.
                    if (errorDomain.errorMessage.equals("Ride already started")) {
                        mapsActivity.showRideExists(errorDomain.errorMessage);
                    } else {
                        mapsActivity.showError(errorDomain.errorMessage);
                    }
                } else {
                    mapsActivity.showError("Internal server error");
                }
            }
        }
        // Runs after both the success and error branches. The early return above calls it itself,
        // so each completed response shows the city snackbar once.
        mapsActivity.showCitySnackBar();
    }

    /**
     * Lists exactly the five callbacks this class invokes on mapsActivity: mapLoadSuccess,
     * showCitySnackBar, showError, showNoCycles and showRideExists.
     */
    public interface ParkingCallback {
        void mapLoadSuccess();
        void showCitySnackBar();
        void showError(String error);
        void showNoCycles();
        void showRideExists(String errorMessage);
    }

    /**
     * Must be implemented by whichever activity is registered when getAvailableParkingByCity runs.
     * showError serves both the by-city and the search requests, while showNoParking is called
     * only for an empty by-city result.
     */
    public interface GetAvailableParkingByCityCallBack {
        void showError(String error);
        void showNoParking();
    }

}
