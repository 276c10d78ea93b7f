/*
 * Scans a vehicle QR code with a camera view and hands the decoded text to the shared RideService,
 * which answers through the UnlockCallback methods below. A flag set before the view is built
 * chooses between resuming a ride and validating a new one, and a second flag is forwarded to
 * validation. Each callback dismisses the loader, then restarts the camera so the user can scan
 * again, shows a dialog, or opens another screen. The camera runs between onResume and onPause and
 * is stopped whenever a code is decoded.
 */
package in.net.telneren.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

import in.net.telneren.activity.DialogBox;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.bluetooth.BluetoothLockManager;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.domain.RideRateChartDomain;
import in.net.telneren.services.RideService;
import in.net.telneren.services.UserService;
import in.net.telneren.services.TelnerenEScooterService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.ShowEbicycleBatteryInformation;
import in.net.telneren.utils.ShowEscooterBatteryLevel;
import in.net.telneren.utils.TelnerenToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class UnlockByQRCodeFragment extends Fragment implements ZXingScannerView.ResultHandler, RideService.UnlockCallback {

    private ZXingScannerView zXingScannerView;
    ImageView flashOn, flashOff;
    TextView flashOnLabel, flashOffLabel, bookingScanText;
    RideService rideService;
    UserService userService;
    CustomLoaderDialog loadingView;
    private SharedPreferences sp;
    /**
     * Starts false and only bluetoothHardwareFound() sets it, with nothing here clearing it;
     * validateQRCode receives its current value with each new scan.
     */
    boolean bluetoothHardwareFound = false;
    private TelnerenEScooterService telnerenEScooterService;
    BluetoothLockManager lockManager;
    /**
     * Set through isfromRideScreen; it must be set before onCreateView for the scan prompt to
     * change, and it is read again at each scan and when the unlocking screen is opened.
     */
    boolean fromRideScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rideService = RideService.getInstance();
        userService = UserService.getInstance();

        telnerenEScooterService = TelnerenEScooterService.getInstance();
        // The scooter service is tied to this fragment's activity before showRateDialog can ask it
        // for a voltage read.
        telnerenEScooterService.setActivityInstance(getActivity());

        loadingView = new CustomLoaderDialog(getContext());
        sp = getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.activity_booking, container, false);
        zXingScannerView = view.findViewById(R.id.booking_zxscan);
        // The handler is registered here as well as in onResume, which starts the camera.
        zXingScannerView.setResultHandler(this);
        flashOn = view.findViewById(R.id.booking_flash_on);
        flashOff = view.findViewById(R.id.booking_flash_off);
        flashOnLabel = view.findViewById(R.id.booking_flash_on_label);
        flashOffLabel = view.findViewById(R.id.booking_flash_off_label);
        bookingScanText = view.findViewById(R.id.booking_scan_text);

        // The two flash buttons swap visibility so only the available action shows: turning the
        // torch on reveals the off button and label and hides the on ones, and the off handler
        // does the reverse.
        flashOn.setOnClickListener(v -> {
            zXingScannerView.setFlash(true);
            flashOff.setVisibility(View.VISIBLE);
            flashOn.setVisibility(View.INVISIBLE);
            flashOffLabel.setVisibility(View.VISIBLE);
            flashOnLabel.setVisibility(View.INVISIBLE);
        });

        flashOff.setOnClickListener(v -> {
            zXingScannerView.setFlash(false);
            flashOff.setVisibility(View.INVISIBLE);
            flashOn.setVisibility(View.VISIBLE);
            flashOffLabel.setVisibility(View.INVISIBLE);
            flashOnLabel.setVisibility(View.VISIBLE);
        });

        if(fromRideScreen){
            bookingScanText.setText("Scan QR code to resume a ride");
        }

        return view;

    }


    @Override
    public void onPause() {
        super.onPause();
        zXingScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause stops the camera, so each return to the fragment registers the handler again and
        // restarts the camera.
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
    }

    @Override
    public void handleResult(final Result result) {

        // Clicking the off button turns the torch off and resets both buttons and labels, so the
        // camera never stays lit after a decode.
        flashOff.callOnClick();
        // Stopping the camera prevents further decodes while the request is in flight; showError,
        // showErrorDialog and onResume start it again.
        zXingScannerView.stopCamera();

        // From the ride screen the decoded text resumes a ride; otherwise it is validated along
        // with whether Bluetooth hardware was reported.
        if (fromRideScreen) {
            rideService.resumeRide(this, result.getText(),true);
        } else {
            rideService.validateQRCode(this, result.getText(), bluetoothHardwareFound);
        }

    }

    @Override
    public void showError(String info) {
        // Failure path: the loader is closed and the camera restarted so the user can try another
        // code.
        loadingView.dismiss();
        showToastMessage(info);
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
    }

    @Override
    public void showUnlockProgress() {
        loadingView.dismiss();
        showToastMessage("Unlock request sent successfully");
        Intent intent = new Intent(getActivity(), UnlockingActivity.class);
        // The unlocking screen gets the same resume-or-start flag under the key
        // telneren_ride_screen.
        intent.putExtra("telneren_ride_screen", fromRideScreen);
        startActivity(intent);
    }

    public void startRide(String qrcode) {
        // The loader stays up until RideService answers; each callback shown here dismisses it
        // first.
        loadingView.show();
        rideService.startRide(this, qrcode);
    }

    @Override
    public void showRateDialog(RideRateChartDomain rideRateChartDomain) {
        loadingView.dismiss();
        // Members go straight to the vehicle-type branch; everyone else first sees the rate note
        // in a non-cancellable dialog, and the same branch runs only on Ok.
        if (rideRateChartDomain.isMember()) {

            // For type 4 no ride is started here; only a battery reading is requested, and which
            // of the two requests is made depends on the company id stored in preferences.
            if (rideRateChartDomain.getVehicleTypeId() == 4) { // e-scooter
                if (sp.getLong("Telneren_CompanyId", 0L) == 16L) {
                //Bounce escooter battery level
                    new UserService().getBounceEScooterBatteryDetails(getActivity());

                } else {
                    telnerenEScooterService.getVoltageReadCommand(TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ);
                }
            } else if (rideRateChartDomain.getVehicleTypeId() == 3) { // e-bicycle

                // Type 3 shows battery information first and starts the ride only when its unlock
                // button is pressed; any other type starts at once with the chart's QR code.
                new ShowEbicycleBatteryInformation.Builder(this).
                        OnUnlockClicked(() -> startRide(rideRateChartDomain.getQrCode())).build();

            } else {
                startRide(rideRateChartDomain.getQrCode());
            }


        } else {
            rideRateChartDomain.getRideRate();
            new DialogBox.Builder(getActivity()).setTitle("Rates").setMessage(rideRateChartDomain.getRateNote()).setPositiveBtnBackground("#FF8000")
                    .setPositiveBtnText("Ok").setNegativeBtnText("Cancel").isCancellable(false)
                    .OnPositiveClicked(()->{

                        if (rideRateChartDomain.getVehicleTypeId() == 4) { // e-scooter

                            if (sp.getLong("Telneren_CompanyId", 0L) == 16L) {
                                //Bounce escooter battery level
                                new UserService().getBounceEScooterBatteryDetails(getActivity());

                            } else {
                                telnerenEScooterService.getVoltageReadCommand(TelnerenIoTBluetoothGatt.MODULE_VOLTAGE_READ);
                            }

                        } else if (rideRateChartDomain.getVehicleTypeId() == 3) { // e-bicycle

                            new ShowEbicycleBatteryInformation.Builder(this).
                                    OnUnlockClicked(() -> startRide(rideRateChartDomain.getQrCode())).build();

                        } else {
                            startRide(rideRateChartDomain.getQrCode());
                        }
                    }).build();
        }

    }

    @Override
    public void showRideExists(String message) {
        loadingView.dismiss();
        showToastMessage(message);
        Intent intent = new Intent(getActivity(), RideActivity.class);
        // Clearing the task makes RideActivity the new root, so Back cannot return to this
        // scanner.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void showErrorDialog(String message) {
        loadingView.dismiss();
        // The camera restarts before the dialog opens and Ok runs no action, so scanning resumes
        // without further steps.
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Ok").isCancellable(false)
                .OnPositiveClicked(() -> {

                }).build();
    }

    @Override
    public void showIDProofVerificationRequired(String message) {
        loadingView.dismiss();
        // The camera is not restarted here; Verify Now opens the ID proof sheet over this
        // fragment.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message).setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Verify Now").isCancellable(false)
                .OnPositiveClicked(() -> IdProofFragment.newInstance(getContext()).show(getFragmentManager(), "id_proof")).build();

    }

    @Override
    public void showWalletScreen(String message) {
        loadingView.dismiss();
        // Pay opens the wallet; the camera stays stopped.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Pay").isCancellable(false)
                .OnPositiveClicked(()->{
                    startActivity(new Intent(getActivity().getApplicationContext(), WalletActivity.class));
                }).build();


    }

    @Override
    public void showMembershipScreen(String message) {
        loadingView.dismiss();
        // Pay opens the subscription screen; as with the wallet path, the camera stays stopped.
        new DialogBox.Builder(getActivity()).setTitle("Info").setMessage(message)
                .setPositiveBtnBackground("#FF8000").setPositiveBtnText("Pay").isCancellable(false)
                .OnPositiveClicked(()->{
                    startActivity(new Intent(getActivity().getApplicationContext(), SubscriptionActivity.class));
                }).build();

    }

    /**
     * Builds the scooter battery-level dialog from the given percentage and range; its unlock
     * button starts a ride with the QR code saved under Telneren_QRCode, read when the button is
     * pressed, or "0" if none is saved.
     */
    public void showBicycleBatteryLevel(String batteryPercentage, String travelRange) {

        SharedPreferences sp = getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        new ShowEscooterBatteryLevel.Builder(this).setElectricScooterBatteryPercentage(batteryPercentage).
                setElectricScooterTravelRange(travelRange)
                .OnUnlockClicked(() -> startRide(sp.getString("Telneren_QRCode", "0"))).build();
    }

    public void isfromRideScreen(boolean isFromRideScreen) {
        this.fromRideScreen = isFromRideScreen;

    }

    public void bluetoothHardwareFound() {
        bluetoothHardwareFound = true;
    }

    @Override
    public void onDestroy() {

        // The loader is closed if still open before the camera stops and the fragment is
        // destroyed.
        if(loadingView != null){
            if(loadingView.isShowing()){
                loadingView.dismiss();
            }
        }
        zXingScannerView.stopCamera();

        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
