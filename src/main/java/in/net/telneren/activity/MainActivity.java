/*
 * Acts as the launch gate: with a network connection it sets up the city launcher screen, fetches
 * Firebase Remote Config, runs the force-update check, and then, through onUpdateNeeded and
 * loadUser, routes to loading the user, onboarding or login. Without a connection it shows a retry
 * screen that re-runs the same start-up. Session data (auth token and user id) lives in the
 * "in.net.telneren" preferences, and the first-launch flag lives in "in.net.telneren.config".
 * verifyLocationEnabled chooses between the location prompt and the ride or map screen once the
 * user type is known.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.net.telneren.services.UserService;
import in.net.telneren.utils.CityScreenLauncher;
import in.net.telneren.utils.CityScreenLayoutListener;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class MainActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener, CityScreenLayoutListener {

    private SharedPreferences sp;
    Button retry;
    ProgressBar progressBar;
    UserService userService;
    CustomLoaderDialog loadingView;
    CityScreenLauncher cityScreenLauncher;
    ImageView launcherIcon;
    Boolean gps_enabled = false, network_enabled = false;
    LocationManager lm;
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        userService = UserService.getInstance();
        // UserService gets this activity before any start-up path runs, since loadUser later hands
        // it to getUser.
        userService.setActivityInstance(MainActivity.this);
        if (isConnectionAvailable(getApplicationContext())) {
            onCreateMethod();
        } else {
            showNoConnection();
        }
    }

    public void onCreateMethod() {
        cityScreenLauncher = CityScreenLauncher.getInstance();
        cityScreenLauncher.initLayoutView(MainActivity.this);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // fetch(0) asks for values with a zero cache age, so each start goes to the server.
        // activate applies them only on success, and checkForUpdate runs either way, using the
        // values already active if the fetch failed.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(MainActivity.this, task -> {
            if (task.isSuccessful()) {
                mFirebaseRemoteConfig.activate();
            }
            checkForUpdate();
        });
    }

    private void checkForUpdate() {
        // The result comes back through onUpdateNeeded, which this activity implements.
        ForceUpdateChecker.with(MainActivity.this).onUpdateNeeded(this).check();
    }

    public void showError(String message) {
        showToastMessage(message);
    }

    /**
     * With no location provider on, this opens LocationActivity. Otherwise appType true goes to
     * RideActivity and false to MapsActivity, with the task cleared so Back does not return here.
     */
    public void verifyLocationEnabled(LocationManager lm, Boolean appType, String authToken) {
        try {
            // A thrown exception leaves the field at its earlier value, which is false on first
            // use.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gps_enabled && !network_enabled) {
            Intent intent = new Intent(getApplicationContext(), LocationActivity.class);
            startActivity(intent);
        } else {
            if (appType) {
                Intent intent = new Intent(getApplicationContext(), RideActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LoadNotification", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LoadNotification", true);
                startActivity(intent);
            }
        }
    }

    public void logout(String message) {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // clear wipes every key in this preferences file, token and user id included, and commit
        // writes synchronously before login opens, so a restart does not find the old session.
        sp.edit().clear().commit();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        // The update URL opens in whatever app handles ACTION_VIEW for it, in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A forced update offers only the store button and cannot be cancelled, so the app goes no
     * further. A declined optional update continues to loadUser, and with no update it continues
     * at once.
     */
    @Override
    public void onUpdateNeeded(final String updateUrl, boolean isAvailable, boolean forceUpdate) {
        if (isAvailable && forceUpdate) {
            new DialogBox.Builder(this).setTitle("Update Required").setMessage("Please, update app to new version to continue service.")
                    .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Update").setGifResource(R.drawable.ic_update)
                    .isCancellable(false)
                    .OnPositiveClicked(() -> redirectStore(updateUrl))
                    .build();
        } else if (isAvailable && !forceUpdate) {
            new DialogBox.Builder(this).setTitle("New version available").setMessage("Do you want to update.")
                    .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Update").setNegativeBtnText("No, thanks")
                    .setNegativeBtnBackground("#FFA9A7A8").setGifResource(R.drawable.ic_update).isCancellable(false)
                    .OnPositiveClicked(() -> redirectStore(updateUrl))
                    .OnNegativeClicked(this::loadUser)
                    .build();
        } else {
            loadUser();
        }
    }

    // Runs after the update check: loads the signed-in user, or shows onboarding on first launch, else login.
    public void loadUser() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = sp.getString("telneren_authToken", null);
        Long userId = sp.getLong("telneren_userId", 0);
        // Both values must be present: a missing token, or a user id of 0 (the default for a
        // missing key), means there is no session.
        if (authToken != null && userId != 0) {
            userService.getUser(userId, getApplicationContext(), MainActivity.this, lm);
        } else {
            SharedPreferences pref = getSharedPreferences("in.net.telneren.config", Context.MODE_PRIVATE);
            // The flag defaults to true, so a fresh install sees onboarding once; it is written
            // false before onboarding starts, so later starts without a session go to login.
            boolean isFirstRun = pref.getBoolean("firstLaunch1", true);
            if (isFirstRun) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("firstLaunch1", false).apply();
                editor.apply();
                Intent intent = new Intent(MainActivity.this, OnboardingActivity.class);
                startActivity(intent);
                return;
            }
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void setLauncherCityLayout(int cityScreenId) {
        // Receives a city-specific layout id as a CityScreenLayoutListener, shows the progress bar
        // on it and hands the launcher icon view to CityScreenLauncher.
        setContentView(cityScreenId);
        launcherIcon = findViewById(R.id.launcher_icon);
        progressBar = findViewById(R.id.my_progressBar);
        progressBar.setVisibility(View.VISIBLE);
        cityScreenLauncher.setLauncherImage(launcherIcon);
    }

    @Override
    public void setDefaultLayout() {
        setContentView(R.layout.activity_main);
    }

    public void showNoConnection() {
        // Inflating the layout again also rebuilds the retry button in its initial state, which is
        // how a failed retry resets it.
        setContentView(R.layout.activity_no_connection);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener((v) -> {
            // The button is disabled and restyled at once, so repeated taps cannot start several
            // checks while one is pending.
            retry.setEnabled(false);
            retry.setBackgroundResource(R.drawable.card_border);
            retry.setTextColor(getResources().getColor(R.color.colorDivider));
            retry.setText("Retrying...");
            if (isConnectionAvailable(getApplicationContext())) {
                onCreateMethod();
            } else {
                (new Handler()).postDelayed(() -> {
                    if (isConnectionAvailable(getApplicationContext())) {
                        onCreateMethod();
                    } else {
                        showNoConnection();
                    }
                }, 1000);
            }
        });
    }

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // Connected, connected-or-connecting and available must all hold; with no
            // ConnectivityManager or no active network, the result is false.
            if (netInfo != null && netInfo.isConnected() && netInfo.isConnectedOrConnecting() && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where no loader was ever created.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(MainActivity.this, message);
    }
}
