/*
 * Hosts the unlock pages in a ViewPager and acts as the callback target for the user, ride and
 * scooter services and the ID proof dialog. Each result that comes in is sent by
 * cycleNumberPageShown to the page the user is looking at, so both fragment fields must point at
 * the live fragments, and instantiateItem keeps them current. A battery reading comes either
 * straight from the server or through one of two Bluetooth paths, and both Bluetooth paths end in
 * rideService.getBounceEScooterTravelRangeDetails. loadingView is shown when a Bluetooth read
 * starts and dismissed by batteryDetailsDialog or showError.
 */
package in.net.telneren.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.net.telneren.bluetooth.BounceEScooterBluetoothGatt;
import in.net.telneren.bluetooth.BounceEScooterCallBackHandler;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.domain.BounceEScootersCommandDomain;
import in.net.telneren.fragment.IdProofFragment;
import in.net.telneren.fragment.UnlockByCycleNumberFragment;
import in.net.telneren.fragment.UnlockByQRCodeFragment;
import in.net.telneren.services.RideService;
import in.net.telneren.services.TelnerenEScooterService;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;

/**
 * Scanner screen: a QR code page and, for new rides, a vehicle number page. The pages handle the
 * unlock callbacks; this activity gets the battery and ID proof callbacks that the services and
 * dialogs send to the host, and hands the results back to the page on screen.
 */
public class UnlockActivity extends AppCompatActivity implements UserService.ShowBatteryDetailsCallBack,
        TelnerenEScooterService.TelnerenEscooterModuleCallBack, IdProofFragment.IdProofSubmitListener,
        RideService.GetBounceEScooterTravelRangeDetailsCallBack {

    /**
     * Adapter positions. The QR page is always position 0, so it is the only page when the count
     * is 1.
     */
    private static final int QR_CODE_PAGE = 0;
    private static final int CYCLE_NUMBER_PAGE = 1;

    private ViewPager viewPager;
    private UnlockByQRCodeFragment unlockByQRCodeFragment;
    private UnlockByCycleNumberFragment unlockByCycleNumberFragment;
    private SharedPreferences sp;
    private CustomLoaderDialog loadingView;
    private RideService rideService;
    private TelnerenIoTBluetoothGatt telnerenEScooterBluetoothGatt;
    /**
     * From the ride screen only the QR page is shown: scanning there resumes the open ride.
     */
    private boolean fromRideScreen;
    /**
     * True only when the device reports both Bluetooth and Bluetooth LE. The pages are told about
     * it as they are instantiated.
     */
    private boolean bluetoothHardwareFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        // The same preferences file is passed to the Bluetooth helpers, and onIdProofSubmit reads
        // the stored QR code from it.
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        loadingView = new CustomLoaderDialog(this);
        rideService = RideService.getInstance();
        telnerenEScooterBluetoothGatt = TelnerenIoTBluetoothGatt.getInstance();

        fromRideScreen = getIntent().getBooleanExtra("telneren_ride_screen", false);
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothHardwareFound = true;
        }

        TabLayout tabLayout = findViewById(R.id.unlock_tabs);
        viewPager = findViewById(R.id.unlock_view_pager);
        // setupWithViewPager builds the tabs from getPageTitle. From the ride screen the tab bar
        // is hidden, and getCount also drops the second page.
        viewPager.setAdapter(new UnlockPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);
        if (fromRideScreen) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pages are set up in instantiateItem, which runs before a new page's view is created and also
     * for pages the fragment manager restored.
     */
    private class UnlockPagerAdapter extends FragmentPagerAdapter {

        UnlockPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager has no fragment for this position yet. Any
            // position other than 1 gives the QR page.
            if (position == CYCLE_NUMBER_PAGE) {
                return new UnlockByCycleNumberFragment();
            }
            return new UnlockByQRCodeFragment();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns either a new fragment from getItem or one the fragment manager already
            // holds. The casts rely on the positions matching those in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == CYCLE_NUMBER_PAGE) {
                unlockByCycleNumberFragment = (UnlockByCycleNumberFragment) fragment;
                if (bluetoothHardwareFound) {
                    unlockByCycleNumberFragment.bluetoothHardwareFound();
                }
            } else {
                unlockByQRCodeFragment = (UnlockByQRCodeFragment) fragment;
                unlockByQRCodeFragment.isfromRideScreen(fromRideScreen);
                if (bluetoothHardwareFound) {
                    unlockByQRCodeFragment.bluetoothHardwareFound();
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // From the ride screen there is one page, so the vehicle number page is never created
            // there.
            return fromRideScreen ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == CYCLE_NUMBER_PAGE ? "Vehicle number" : "Scan QR code";
        }
    }

    /**
     * From the ride screen the current item is always 0, so every callback goes to the QR page.
     */
    private boolean cycleNumberPageShown() {
        return viewPager.getCurrentItem() == CYCLE_NUMBER_PAGE;
    }

    /**
     * Verification no longer blocks the booking, so the ride is started again for the vehicle
     * already validated.
     */
    @Override
    public void onIdProofSubmit() {
        // The code stored under Telneren_QRCode is used again, and "0" is passed on when none is
        // stored.
        String qrCode = sp.getString("Telneren_QRCode", "0");
        if (cycleNumberPageShown()) {
            unlockByCycleNumberFragment.startRide(qrCode);
        } else {
            unlockByQRCodeFragment.startRide(qrCode);
        }
    }

    /**
     * A returned password means the battery must be read over Bluetooth, and the reading then goes
     * to the server for range; otherwise the server already sent percentage and range.
     */
    @Override
    public void showBatteryDetails(BounceEScootersCommandDomain domain) {
        // The loader stays up until batteryDetailsDialog or showError dismisses it.
        if (domain.getPassword() != null) {
            loadingView.show();
            // A new BounceEScooterBluetoothGatt is built for each request, unlike the shared
            // TelnerenIoTBluetoothGatt used further down.
            BounceEScooterBluetoothGatt bounceEScooterBluetoothGatt = new BounceEScooterBluetoothGatt();
            bounceEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
                @Override
                public void onBatteryRead(String batteryReading) {
                    // The reading text is parsed as a double and sent for a range lookup.
                    // runOnUiThread moves each callback onto the main thread before any page is
                    // touched.
                    runOnUiThread(() -> rideService.getBounceEScooterTravelRangeDetails(UnlockActivity.this, Double.parseDouble(batteryReading)));
                }

                @Override
                public void onReadFailed(String message) {
                    runOnUiThread(() -> showError(message));
                }

                @Override
                public void onFail(String message) {
                    // A failed connection and a scooter that was not found give the same pairing
                    // message. A failed read shows the handler's own message.
                    runOnUiThread(() -> showError("Bluetooth pairing failed. Please restart your mobile bluetooth and try again"));
                }

                @Override
                public void onDeviceNotFound() {
                    runOnUiThread(() -> showError("Bluetooth pairing failed. Please restart your mobile bluetooth and try again"));
                }
            });
            // The helper receives the scooter password from the server, the application context
            // and the preferences.
            bounceEScooterBluetoothGatt.initBluetooth(4, getApplicationContext(), sp, domain.getPassword());
        } else {
            // The percentage and range from the server are shown directly, turned into text with
            // String.valueOf.
            batteryDetailsDialog(String.valueOf(domain.geteScooterAvailableBatteryPercentage()), String.valueOf(domain.geteScooterTravelRange()));
        }
    }

    @Override
    public void batteryDetailsDialog(String percentage, String travelRange) {
        // Dismissed first so the loader from either Bluetooth path closes whichever way the range
        // arrives.
        loadingView.dismiss();
        if (cycleNumberPageShown()) {
            unlockByCycleNumberFragment.showBicycleBatteryLevel(percentage, travelRange);
        } else {
            unlockByQRCodeFragment.showBicycleBatteryLevel(percentage, travelRange);
        }
    }

    /**
     * The page's own showError shows the message and, on the QR page, starts scanning again.
     */
    @Override
    public void showError(String message) {
        // Every failure path closes the loader before the page reacts.
        loadingView.dismiss();
        if (cycleNumberPageShown()) {
            unlockByCycleNumberFragment.showError(message);
        } else {
            unlockByQRCodeFragment.showError(message);
        }
    }

    /**
     * Reached after the voltage read command is stored: reads the scooter battery over Bluetooth
     * and asks the server for the range.
     */
    @Override
    public void initTelnerenEScooterBleDevice(int operationType) {
        // The shared helper's handler is replaced on every call, so only the latest caller
        // receives its results.
        loadingView.show();
        telnerenEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onDeviceNotFound(String message) {
                runOnUiThread(() -> showError(message));
            }

            @Override
            public void onFail(String message) {
                runOnUiThread(() -> showError(message));
            }

            @Override
            public void onBatteryRead(String batteryReading) {
                runOnUiThread(() -> rideService.getBounceEScooterTravelRangeDetails(UnlockActivity.this, Double.parseDouble(batteryReading)));
            }

            @Override
            public void onReadFailed(String message) {
                runOnUiThread(() -> showError(message));
            }
        });
        telnerenEScooterBluetoothGatt.initBluetooth(this, operationType, getApplicationContext(), sp);
    }

    @Override
    public void moduleOn(BluetoothGatt bluetoothGatt, String command) {
        // moduleOn and moduleOff pass the given connection and command straight to the shared
        // helper.
        telnerenEScooterBluetoothGatt.moduleOn(bluetoothGatt, command);
    }

    @Override
    public void moduleOff(BluetoothGatt bluetoothGatt, String command) {
        telnerenEScooterBluetoothGatt.moduleOff(bluetoothGatt, command);
    }
}
