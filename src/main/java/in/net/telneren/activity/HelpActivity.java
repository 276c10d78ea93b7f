/*
 * Runs the help screen, where a rider picks an issue, describes it, types or scans a vehicle QR
 * code, and submits it with the last known location to IssueService, or calls customer support.
 * onCreate wires every listener, builds the local hint lists for the first two issues, and asks
 * IssueService for the issue list and support details. setActivityInstance hands the service this
 * activity, whose public ShowIssues, ShowSuccess, showError and showFeedbackError methods are not
 * called within this class and take results from outside. Scanning goes through HelpQrActivity and
 * returns in onActivityResult. Camera and call permission requests resume in
 * onRequestPermissionsResult.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.net.telneren.domain.CustomerIssueDomain;
import in.net.telneren.domain.CustomerSupportDomain;
import in.net.telneren.domain.IssueDomain;
import in.net.telneren.domain.IssueSolutionDomain;
import in.net.telneren.domain.SelectorDomain;
import in.net.telneren.services.IssueService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.HelpDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    Spinner issues;
    EditText description;
    EditText qrCode;
    RadioGroup helpRadioGroup;
    RelativeLayout navigationBack;
    /**
     * True once openScanQRCode has run and false after the "No" radio button is chosen. It is sent
     * with the issue through setQRCode on submit.
     */
    private boolean isQRCode;
    Button issueSubmit;
    CustomLoaderDialog loadingView;
    private SharedPreferences sp;
    /**
     * Request code for HelpQrActivity; onActivityResult accepts a scan result only under this
     * value.
     */
    private static final int HELP_QR_ACTIVITY = 10;
    private static final int MY_CAMERA_REQUEST_CODE = 2;//condition to check permission
    private static final int MY_CALL_REQUEST_CODE = 1;//condition to check phone permission

    public String customerCareNumber;
    RelativeLayout callCustomerSupport;
    private IssueService issueService;
    TextView reachUsAt;
    /**
     * Set by ShowIssues from the support details. When true, tapping reach-us shows
     * availabilityMessage in a dialog instead of starting the call flow.
     */
    public boolean shoDialog = false;
    public String availabilityMessage;
    RelativeLayout reachUs;

    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Both coordinates stay 0 unless getLastLocation succeeds, so an early or failed lookup
     * submits the location "0.0,0.0".
     */
    private double longitude = 0;
    private double latitude = 0;

    // main data
    List<String> issueSol1 = new ArrayList<>();
    /**
     * Hint texts for the second issue; each entry is paired by index with an issueSol1 entry in
     * onCreate.
     */
    List<String> issueSol2 = new ArrayList<>();
    List<IssueSolutionDomain> issueSolutionDomains1 = new ArrayList<>();
    /**
     * Index 0 holds the hints for spinner position 1, and index 1 holds the hints for position 2;
     * openHelpDialog reads it by that index.
     */
    List<SelectorDomain> selectorDomains = new ArrayList<>();
    List<IssueSolutionDomain> issueSolutionDomains2 = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        loadingView = new CustomLoaderDialog(this);
        issueService = IssueService.getInstance();
        issueService.setActivityInstance(this);
        // Its connection callbacks go to onConnected, onConnectionSuspended and onConnectionFailed
        // below.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        createLocationRequest();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        issues = findViewById(R.id.help_issues);
        navigationBack = findViewById(R.id.navigation_back);
        issueSubmit = findViewById(R.id.help_submit);
        description = findViewById(R.id.help_description);
        qrCode = findViewById(R.id.help_qrcode);
        helpRadioGroup = findViewById(R.id.help_radio);
        callCustomerSupport = findViewById(R.id.reach_us);
        reachUsAt = findViewById(R.id.reach_us_at);

        helpRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioBicycleNo) {
                isQRCode = false;
                qrCode.setInputType(InputType.TYPE_CLASS_TEXT);
                // Removes the click and focus listeners added by openScanQRCode, so the field is
                // typed into again instead of launching the scanner.
                qrCode.setOnClickListener(null);
                qrCode.setOnFocusChangeListener(null);
            } else if (checkedId == R.id.radioQRCode) {
                // With camera permission the scanner opens at once; otherwise the request's answer
                // arrives in onRequestPermissionsResult, which opens the scanner only on a grant.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openScanQRCode();
                } else {
                    //if we don't have permission
                    ActivityCompat.requestPermissions(HelpActivity.this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                }
            }
        });

        issues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // to reset error boxes
                description.setError(null);
                qrCode.setError(null);
                // Only positions 1 and 2 have hint dialogs; they map to selectorDomains indexes 0
                // and 1. Any other position only clears the error marks.
                switch (position) {
                    case 1:
                        openHelpDialog(position-1);
                        break;
                    case 2:
                        openHelpDialog(position-1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        navigationBack.setOnClickListener(v -> {
            onBackPressed();
        });

        issueSubmit.setOnClickListener(v -> {
            // ArrayAdapter reports an item's position as its id, so the issue id is the position
            // plus one. For example, the second entry gives id 2, which validateQrCode treats as
            // needing a vehicle number.
            int issueId = (int) issues.getSelectedItemId();
            issueId = issueId + 1;

            if(validateQrCode(qrCode, issueId)) {
                // The loader is shown before the save. The service receives the loader and
                // navigationBack along with the issue.
                loadingView.show();
                CustomerIssueDomain customerIssueDomain = new CustomerIssueDomain();
                customerIssueDomain.setIssueId(issueId);
                customerIssueDomain.setMessage(description.getText().toString());
                customerIssueDomain.setQrCode(qrCode.getText().toString());
                // Sent as "latitude,longitude". With no location fix this gives "0.0,0.0".
                customerIssueDomain.setLocation(latitude+","+longitude );
                customerIssueDomain.setQRCode(isQRCode);
                issueService.saveCustomerIssue(customerIssueDomain, loadingView, navigationBack);
            }
        });

        callCustomerSupport.setOnClickListener((v)->{
            if(shoDialog){
                showTimeExceededMessage();
            }else{
                requestPermissions();
            }
        });

        // The loader is shown before the issue list is requested; loadingView is handed to
        // getIssues at the end of onCreate.
        loadingView.show();
        try {
            // The lookup is asynchronous, so an issue submitted before it completes still carries
            // the zero coordinates. Without location permission the call throws SecurityException,
            // which is only logged.
            mFusedLocationProviderClient.getLastLocation()
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            latitude = task.getResult().getLatitude();
                            longitude = task.getResult().getLongitude();
                        }
                    });
        } catch (SecurityException e) {
            // The tag passed here is the literal text "Exception: %s"; no formatting is applied.
            Log.e("Exception: %s", e.getMessage());
        }
        issueSol1.add("Please check if the bicycle is locked properly");
        issueSol1.add("Please ensure the bicycle is parked inside the station");
        issueSol1.add("Please check if the bluetooth is enabled in your mobile device");
        issueSol2.add("Please ensure bicycle spokes are not in contact with the lock");
        issueSol2.add("Please check if the bluetooth is enabled in your mobile device");
        issueSol2.add("Please check if the location is enabled in your mobile device");
        List<String> stringList = new ArrayList<>();
        stringList.add("Lorem ipsum, or lipsum as it is sometimes known, is dummy text used in laying out print, graphic or web designs.");
        stringList.add("Lorem ipsum, or lipsum as it is sometimes known, is dummy text used in laying out print, graphic or web designs.");
        // The loop bound comes from issueSol1, and issueSol2 is read with the same index, so both
        // lists need at least as many entries. Each has three, giving three hint pairs. Every hint
        // shares the same stringList instance as its descriptions.
        for(int i=0; i <issueSol1.size(); i++){
            IssueSolutionDomain solutionDomain = new IssueSolutionDomain();
            IssueSolutionDomain issueSolutionDomain2 = new IssueSolutionDomain();
            solutionDomain.setSolutionData(issueSol1.get(i));
            solutionDomain.setDescriptions(stringList);
            issueSolutionDomain2.setSolutionData(issueSol2.get(i));
            issueSolutionDomain2.setDescriptions(stringList);
            issueSolutionDomains1.add(solutionDomain);
            issueSolutionDomains2.add(issueSolutionDomain2);
        }
        // Builds exactly two selectors. Their positions 0 and 1 match the indexes openHelpDialog
        // receives for spinner positions 1 and 2.
        for(int pos=0; pos<2; pos++){
            SelectorDomain selectorDomain = new SelectorDomain();
            if(pos == 0){
                selectorDomain.setPosition(pos);
                selectorDomain.setIssueSolutionDomains(issueSolutionDomains1);
            }else {
                selectorDomain.setPosition(pos);
                selectorDomain.setIssueSolutionDomains(issueSolutionDomains2);
            }
            selectorDomains.add(selectorDomain);
        }

        // Requested last, after the hint data that the spinner's selection listener relies on has
        // been built.
        issueService.getIssues(issues, reachUsAt, loadingView, navigationBack);
    }

    /**
     * Marks the code as scanned and blocks keyboard input. It launches the scanner immediately and
     * again whenever the field is tapped or gains focus. The radio listener's "No" branch undoes
     * all three listener changes except isQRCode's reset, which it does itself.
     */
    private void openScanQRCode() {
        isQRCode = true;
        qrCode.setInputType(InputType.TYPE_NULL);
        Intent intent = new Intent(getApplicationContext(), HelpQrActivity.class);
        startActivityForResult(intent, HELP_QR_ACTIVITY);
        qrCode.setOnClickListener(qrCodeView -> {
            Intent qrActivity = new Intent(getApplicationContext(), HelpQrActivity.class);
            startActivityForResult(qrActivity, HELP_QR_ACTIVITY);
        });
        qrCode.setOnFocusChangeListener((qrCodeView, hasFocus) -> {
            if (hasFocus){
                Intent qrActivity = new Intent(getApplicationContext(), HelpQrActivity.class);
                startActivityForResult(qrActivity, HELP_QR_ACTIVITY);
            }
        });
    }

    /**
     * The call flow runs only on devices with telephony. With CALL_PHONE already granted it dials
     * at once. Otherwise the request's outcome reaches onRequestPermissionsResult under
     * MY_CALL_REQUEST_CODE.
     */
    public void requestPermissions() {
        //first Check if there is call facility in device or not
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // getting permission to open dialler
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                //if we have permission open dialer
                openDialer();
            } else {
                //if we don't have permission
                ActivityCompat.requestPermissions(HelpActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MY_CALL_REQUEST_CODE);
            }
        }else {
            // if there is no dialler in the device
            showToastMessage("No dialer found");
        }
    }

    /*This method opens dialer*/
    private void openDialer(){
        // No number until the support details have arrived.
        if (customerCareNumber == null) {
            // customerCareNumber is set only by ShowIssues, so a tap before the support details
            // arrive ends here.
            showToastMessage("Support number not available, Please try again");
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly rather than only showing the dialer, which is why
        // CALL_PHONE is checked before reaching this point.
        callIntent.setData(Uri.parse("tel:" + customerCareNumber));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for a single permission, so only the first grant result is inspected.
        // An empty result array counts as a denial.
        if (requestCode == MY_CALL_REQUEST_CODE) {
            //open dialer if it is dialer access
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDialer();
            } else {
                // if permission is denied display toast
                showToastMessage("Please goto app settings and enable telephone permission to open dialer");
            }
        } else if(requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanQRCode();
            } else {
                // if permission is denied display toast
                showToastMessage("Please goto app settings and enable camera permission to scan QR code");
            }
        }
    }


    /**
     * Issue id 1 needs a description; it is not trimmed, so a single space passes. Ids 2 and 3
     * need a vehicle number that is non-blank after trimming, so "  " fails. Any other id passes
     * without checks. Only the failing field keeps an error mark and takes focus.
     */
    private boolean validateQrCode(EditText qrCode, int id){
        if (id == 1){
            if (description.getText().toString().isEmpty()) {
                qrCode.setError(null);
                description.setError("Please describe the issue");
                description.requestFocus();
                return false;
            }
            return true;
        }else if (id == 2 || id == 3){
            if (qrCode.getText().toString().trim().length() == 0) {
                description.setError(null);
                qrCode.setError("Vehicle number is required");
                qrCode.requestFocus();
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * With null support details, the spinner gets an empty adapter and the support fields stay
     * unchanged. Otherwise each issue element is serialized to JSON and parsed back as an
     * IssueDomain, which converts it whatever its runtime type. Its description is then listed in
     * order.
     */
    public void ShowIssues(Spinner spinner, TextView reachUsNum, CustomerSupportDomain customerSupportDomain){
        List<String> issueList = new ArrayList<String>();
        Gson gson = new GsonBuilder().create();
        IssueDomain issueDomain;
        if(customerSupportDomain != null) {
            reachUsNum.setText(customerSupportDomain.getMobileNo());
            customerCareNumber = customerSupportDomain.getMobileNo();
            shoDialog = customerSupportDomain.isShowDialog();
            availabilityMessage = customerSupportDomain.getMessage();
            for (int i = 0; i < customerSupportDomain.getIssueDomains().size(); i++) {
                String json = gson.toJson(customerSupportDomain.getIssueDomains().get(i));
                issueDomain = gson.fromJson(json, IssueDomain.class);
                issueList.add(issueDomain.getDescription());
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.view_spinner, issueList);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * Shows the message, then fires the given layout's click listener. For navigationBack, that
     * listener runs onBackPressed and leaves the screen.
     */
    public void showError(String message, RelativeLayout report){
        showToastMessage(message);
        report.callOnClick();
    }

    public void showFeedbackError(String message){
        showToastMessage(message);
    }

    /**
     * The dialog cannot be cancelled. Pressing OK clicks navigationBack, so the screen closes
     * after the incident number has been shown.
     */
    public void ShowSuccess(Context context, RelativeLayout navigationBack, String incNum){
        new DialogBox.Builder(HelpActivity.this)
                .setTitle("Info")
                .setMessage("Issue has been recorded with incident ["+incNum+"].")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(navigationBack::callOnClick)
                .build();
    }

    /**
     * Shows the support availability text from ShowIssues. The OK handler is empty, so no call is
     * attempted.
     */
    public void showTimeExceededMessage(){
        new DialogBox.Builder(HelpActivity.this)
                .setTitle("Info")
                .setMessage(availabilityMessage)
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(false)
                .OnPositiveClicked(() -> {

                })
                .build();
    }

    /**
     * Only an OK result with data fills the field from the "QR_CODE" extra and clears its error. A
     * cancelled scan leaves the field as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HELP_QR_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                if(data != null) {
                    qrCode.setText(data.getStringExtra("QR_CODE"));
                    qrCode.setError(null);
                }
            }
        }
    }

    /**
     * Starts periodic updates with mLocationRequest. onLocationChanged is empty, so the submitted
     * coordinates come only from getLastLocation in onCreate.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (mGoogleApiClient != null && mLocationRequest != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Asks for updates every 10 000 ms, accepts them as often as every 5 000 ms, and prefers high
     * accuracy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * position must be 0 or 1, since selectorDomains holds two entries; the spinner listener
     * passes only those values.
     */
    public void openHelpDialog(int position){
        new HelpDialog.Builder(HelpActivity.this)
                .setSelectorDomains(selectorDomains.get(position).getIssueSolutionDomains())
                .isCancellable(true)
                .build();
    }

    /**
     * A dialog still showing when the activity is destroyed would leak its window, so the loader
     * is dismissed first.
     */
    @Override
    protected void onDestroy() {
        if(loadingView != null && loadingView.isShowing()){
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String message){
        TelnerenToast.showShort(this, message);
    }
}
