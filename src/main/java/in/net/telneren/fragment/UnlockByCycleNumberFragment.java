/*
 * Lets a rider unlock a vehicle by typing its number. The unlock button checks the two fields
 * locally, shows a loader and asks RideService to validate. RideService answers through one of the
 * UnlockCallback methods, each of which first dismisses the loader. A valid vehicle leads to the
 * rate step, then a battery check that depends on the vehicle type, then startRide, whose answer
 * again arrives as a callback. The host activity passes in Bluetooth discovery through
 * bluetoothHardwareFound and e-scooter battery readings through showBicycleBatteryLevel.
 */
package in.net.telneren.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import in.net.telneren.activity.DialogBox;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.domain.RideRateChartDomain;
import in.net.telneren.services.RideService;
import in.net.telneren.services.TelnerenEScooterService;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.ShowEbicycleBatteryInformation;
import in.net.telneren.utils.ShowEscooterBatteryLevel;
import in.net.telneren.utils.TelnerenToast;

/**
 * Page of UnlockActivity for a vehicle whose QR code cannot be scanned: the vehicle number is
 * typed twice and validated by RideService, then the ride starts as from the QR page.
 */
public class UnlockByCycleNumberFragment extends Fragment implements RideService.UnlockCallback {

    private EditText cycleNumberField;
    private EditText confirmCycleNumberField;
    private RideService rideService;
    private TelnerenEScooterService telnerenEScooterService;
    private CustomLoaderDialog loadingView;
    /**
     * The "in.net.telneren" preferences, read here for the company id and the stored QR code.
     */
    private SharedPreferences sp;
    /**
     * Only bluetoothHardwareFound() sets this. It is sent with every validation.
     */
    private boolean bluetoothHardwareFound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both services come from getInstance; the scooter service is given the current activity
        // each time this view is created.
        rideService = RideService.getInstance();

        telnerenEScooterService = TelnerenEScooterService.getInstance();
        telnerenEScooterService.setActivityInstance(getActivity());

        loadingView = new CustomLoaderDialog(getContext());
        sp = getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.activity_cyclenumber, container, false);
        cycleNumberField = view.findViewById(R.id.bicycle_no);
        confirmCycleNumberField = view.findViewById(R.id.bicycle_no_confirm);
        Button unlockButton = view.findViewById(R.id.unlock_button);

        unlockButton.setOnClickListener(v -> {
            // Both entries are trimmed, so " AB12 " and "AB12" count as the same number. An empty
            // first field is reported before any mismatch, and neither error sends a request.
            String cycleNumber = cycleNumberField.getText().toString().trim();
            String confirmCycleNumber = confirmCycleNumberField.getText().toString().trim();
            if (cycleNumber.isEmpty()) {
                cycleNumberField.setError("Vehicle number is required");
            } else if (!cycleNumber.equals(confirmCycleNumber)) {
                confirmCycleNumberField.setError("Vehicle numbers do not match");
            } else {
                loadingView.show();
                // The loader stays up until one of the callbacks below dismisses it.
                rideService.validateCycleNumber(this, cycleNumber, bluetoothHardwareFound);
            }
        });

        return view;
    }

    @Override
    public void showError(String info) {
        loadingView.dismiss();
        showToastMessage(info);
    }

    @Override
    public void showUnlockProgress() {
        loadingView.dismiss();
        showToastMessage("Unlock request sent successfully");
        startActivity(new Intent(getActivity(), UnlockingActivity.class));
    }

    /**
     * Public so the battery dialogs and the host activity can start the ride once the rider
     * confirms. The loader is shown again because the start-ride answer also arrives through the
     * callbacks.
     */
    public void startRide(String qrcode) {
        loadingView.show();
        rideService.startRide(this, qrcode);
    }

    @Override
    public void showRateDialog(RideRateChartDomain rideRateChartDomain) {
        loadingView.dismiss();
        // Members go straight to the vehicle check; other riders accept the rates first.
        if (rideRateChartDomain.isMember()) {
            checkVehicleAndStartRide(rideRateChartDomain);
        } else {
            // The dialog cannot be cancelled, so the rider must choose; Cancel starts nothing.
            new DialogBox.Builder(getActivity()).setTitle("Rates").setMessage(rideRateChartDomain.getRateNote()).setPositiveBtnBackground("#FF8000")
                    .setPositiveBtnText("Ok").setNegativeBtnText("Cancel").isCancellable(false)
                    .OnPositiveClicked(() -> checkVehicleAndStartRide(rideRateChartDomain)).build();
        }
    }

    /**
     * E-scooters show their battery level first (the host activity reads it and calls
     * showBicycleBatteryLevel), e-bicycles show the battery note, other vehicles start at once.
     */
    private void checkVehicleAndStartRide(RideRateChartDomain rideRateChartDomain) {
        if (rideRateChartDomain.getVehicleTypeId() == 4) { // e-scooter
            // The stored company id picks where the e-scooter battery reading comes from. A value
            // of 16 asks UserService; any other value, including the default 0 when none is saved,
            // asks the scooter over Bluetooth. Neither branch starts the ride here.
            if (sp.getLong("Telneren_CompanyId", 0L) == 16L) {
                new UserService().getBounceEScooterBatteryDetails(getActivity());
            } else {
                telnerenEScooterService.getVoltageReadCommand(TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ);
            }
        } else if (rideRateChartDomain.getVehicleTypeId() == 3) { // e-bicycle
            new ShowEbicycleBatteryInformation.Builder(this).
                    OnUnlockClicked(() -> startRide(rideRateChartDomain.getQrCode())).build();
        } else {
            // Any type id other than 3 or 4 starts the ride straight away with the QR code from
            // the rate data.
            startRide(rideRateChartDomain.getQrCode());
        }
    }

    @Override
    public void showRideExists(String message) {
        loadingView.dismiss();
        showToastMessage(message);
        Intent intent = new Intent(getActivity(), RideActivity.class);
        // Clearing the task leaves RideActivity as the only screen, so back does not return to the
        // unlock pages.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void showErrorDialog(String message) {
        loadingView.dismiss();
        // Ok runs no action, so the rider stays on this page and can retry.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Ok").isCancellable(false)
                .OnPositiveClicked(() -> {

                }).build();
    }

    @Override
    public void showIDProofVerificationRequired(String message) {
        loadingView.dismiss();
        // Verify Now shows the ID proof dialog over this page through the parent fragment manager.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message).setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Verify Now").isCancellable(false)
                .OnPositiveClicked(() -> IdProofFragment.newInstance(getContext()).show(getParentFragmentManager(), "id_proof")).build();
    }

    @Override
    public void showWalletScreen(String message) {
        loadingView.dismiss();
        // The wallet and membership screens are started from the application context so the rider
        // can pay, then come back and unlock again.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Pay").isCancellable(false)
                .OnPositiveClicked(() -> startActivity(new Intent(getActivity().getApplicationContext(), WalletActivity.class))).build();
    }

    @Override
    public void showMembershipScreen(String message) {
        loadingView.dismiss();
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Pay").isCancellable(false)
                .OnPositiveClicked(() -> startActivity(new Intent(getActivity().getApplicationContext(), SubscriptionActivity.class))).build();
    }

    public void showBicycleBatteryLevel(String batteryPercentage, String travelRange) {
        // The QR code is read from preferences (default "0") and is not passed in, so it must be
        // stored before the battery reading arrives.
        new ShowEscooterBatteryLevel.Builder(this).setElectricScooterBatteryPercentage(batteryPercentage).
                setElectricScooterTravelRange(travelRange)
                .OnUnlockClicked(() -> startRide(sp.getString("Telneren_QRCode", "0"))).build();
    }

    public void bluetoothHardwareFound() {
        // Never reset in this class: once it is set, every later validation from this fragment
        // reports the hardware as found.
        bluetoothHardwareFound = true;
    }

    @Override
    public void onDestroy() {
        // A loader still showing when the fragment is destroyed would leak its window, so it is
        // closed first.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
