/*
 * Blocks the app while location services are off. The icon opens the system location settings. On
 * return, both providers are checked: the screen restarts itself if both are off. Otherwise it
 * goes to RideActivity when the stored flag "telneren_isRideExists" is true, or to MapsActivity
 * when it is not. Back from the registration OTP flow goes to LoginActivity instead.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.utils.TelnerenToast;

public class LocationActivity extends AppCompatActivity {

    ImageView locationEdit;
    LocationManager lm;
    Boolean gps_enabled = false;
    Boolean network_enabled = false;

    private SharedPreferences sp;
    Boolean rideExists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationEdit = findViewById(R.id.location_edit);

        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Read once in onCreate, so the choice made after settings uses the flag as it stood when
        // the screen opened.
        rideExists = sp.getBoolean("telneren_isRideExists", false);

        locationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 1 is not checked on return; onActivityResult re-checks the
                // providers for any result.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // If the query throws, the exception is ignored and the flag keeps its previous value,
            // false on the first pass.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // With both providers off, the screen finishes and starts a fresh copy of itself, so the
        // prompt stays until location is turned on.
        if (!gps_enabled && !network_enabled) {
            Intent locationActivity = new Intent(getApplicationContext(), LocationActivity.class);
            finish();
            startActivity(locationActivity);
        } else {
            if (rideExists) {
                Intent rideActivityIntent = new Intent(getApplicationContext(), RideActivity.class);
                finish();
                startActivity(rideActivityIntent);
            } else {
                Intent nearByActivity = new Intent(getApplicationContext(), MapsActivity.class);
                finish();
                startActivity(nearByActivity);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set by the caller when arriving from the registration OTP screen; absent means false and
        // the normal back behaviour applies.
        Boolean from = getIntent().getBooleanExtra("fromRegisterOtpActivity", false);
        if(from){
            Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
            finish();
            startActivity(loginActivity);
            loginActivity.putExtra("fromRegisterOtpActivity", false);
            // Shown after LoginActivity is started, telling the user why they were sent back.
            TelnerenToast.showShort(this,"Please turn on location services and try again");
        }else
            super.onBackPressed();
    }
}
