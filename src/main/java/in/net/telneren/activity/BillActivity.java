/*
 * Shows the bill for one finished ride, built entirely from extras in the launching Intent with no
 * fetch of its own. onCreate binds the views, reads the extras and fills the fields. It tints the
 * wallet, remaining-amount and free-ride rows when their values are non-zero, lists subscriptions
 * when any were passed, and derives distance, calories and carbon from one distance value. When
 * the askRateUs preference is set, a one-time "enjoying" dialog follows: Yes bumps a request
 * counter and calls userService.saveRequestCount, and No opens FeedbackFragment. Back from a
 * ride-screen launch restarts MapsActivity in a fresh task.
 */
package in.net.telneren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.domain.UserSubscriptionRideDomain;
import in.net.telneren.fragment.FeedbackFragment;
import in.net.telneren.fragment.RatingBarFragment;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.List;
import java.util.Locale;

public class BillActivity extends AppCompatActivity {

    TextView rideCodeField;
    TextView rideStartDateField;
    TextView rideEndDateField;
    TextView rideSourceField;
    TextView rideDestinationField;
    TextView rideFareField;
    TextView rideDiscountField;
    TextView rideTaxField;
    TextView rideAmountField;
    TextView rideAmountPaidField;
    TextView ridePendingAmountField;
    TextView rideDistance;
    TextView rideCalories;
    TextView rideCarbon;
    TextView rideFreeRidesUsed;
    TextView rideTimeField;
    TextView rideVehicleNumberField;
    ImageView rideVehicleIcon;
    RelativeLayout navigationBack;



    String rideCode;
    String rideStartDate;
    String rideStartTime;
    String rideEndDate;
    String rideEndTime;
    String rideSource;
    String rideDestination;
    Double rideFare;
    Double rideDiscount;
    Double rideTax;
    Double rideAmount;
    Double rideAmountPaid;
    Double ridePendingAmount;
    String rideVehicleNumber;

    int rideFreeRides;
    long rideTime;

    /**
     * Set from the FROM_RIDE extra near the end of onCreate and read only by onBackPressed.
     */
    boolean fromRideScreen;


    private UserService userService;
    private CustomLoaderDialog loadingView;

    /**
     * Divided by 1000 for display, so 2500 shows as 2.50; it is also the base for the calorie and
     * carbon figures.
     */
    float rideDistanceValue;
    ImageView share;

    List<UserSubscriptionRideDomain> rideUserSubscriptionRideDomains;
    BillSubscriptionAdaptor billSubscriptionAdaptor;
    RecyclerView rideSubscriptionRecyclerView;
    RelativeLayout rideSubscription;
    RelativeLayout lay_bill_wallet,lay_bill_remaining_amount,lay_bill_free_ride;
    SharedPreferences.Editor editor;
    private SharedPreferences sp;
    /**
     * Type 4 gets the scooter icon and zero calories and carbon, type 3 the electric-bike icon;
     * any other type keeps the layout's default icon.
     */
    long vehicleTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billdetails);

        navigationBack = findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener((view) -> onBackPressed());



        // userService and loadingView are used only by the Yes branch of the rating dialog, which
        // passes loadingView to saveRequestCount.
        userService = UserService.getInstance();
        userService.setActivityInstance(this);

        loadingView = new CustomLoaderDialog(this);

         lay_bill_wallet = findViewById(R.id.lay_bill_wallet);
         lay_bill_remaining_amount = findViewById(R.id.lay_bill_remaining_amount);
        lay_bill_free_ride =  findViewById(R.id.lay_bill_freeride);


        rideCodeField = findViewById(R.id.bill_rideid);
        rideStartDateField = findViewById(R.id.bill_fromdate);
        rideEndDateField = findViewById(R.id.bill_todate);
        rideSourceField = findViewById(R.id.bill_source);
        rideDestinationField = findViewById(R.id.bill_destination);
        rideFareField = findViewById(R.id.bill_ridefareamount);
        rideDiscountField = findViewById(R.id.bill_discountamount);
        rideTaxField = findViewById(R.id.bill_taxamount);
        rideAmountField = findViewById(R.id.bill_totalamount);
        rideAmountPaidField = findViewById(R.id.bill_paymentamount);
        ridePendingAmountField = findViewById(R.id.bill_remainingamount);
        rideDistance = findViewById(R.id.distance_value);
        rideCalories = findViewById(R.id.calorie_value);
        rideCarbon = findViewById(R.id.carbon_value);
        rideFreeRidesUsed = findViewById(R.id.bill_freerides);
        rideSubscription = findViewById(R.id.rides_subscription);
        rideTimeField = findViewById(R.id.rides_total_time);
        rideVehicleNumberField = findViewById(R.id.rides_bicyle_number);
        rideVehicleIcon = findViewById(R.id.ride_vehicle_icon);


        rideCode = getIntent().getStringExtra("RIDE_CODE");
        rideStartDate = getIntent().getStringExtra("RIDE_STARTDATE");
        rideStartTime = getIntent().getStringExtra("RIDE_STARTTIME");
        rideEndDate = getIntent().getStringExtra("RIDE_ENDDATE");
        rideEndTime = getIntent().getStringExtra("RIDE_ENDTIME");
        rideSource = getIntent().getStringExtra("RIDE_SOURCE");
        rideDestination = getIntent().getStringExtra("RIDE_DESTINATION");
        // getDoubleExtra returns a primitive that is boxed here, and a missing extra yields 0, so
        // these Double fields are never null.
        rideFare = getIntent().getDoubleExtra("RIDE_FARE", 0);
        rideDiscount = getIntent().getDoubleExtra("RIDE_DISCOUNT", 0);
        rideTax = getIntent().getDoubleExtra("RIDE_TAX", 0);
        rideAmount = getIntent().getDoubleExtra("RIDE_AMOUNT", 0);
        rideAmountPaid = getIntent().getDoubleExtra("RIDE_AMOUNTPAID", 0);
        ridePendingAmount = getIntent().getDoubleExtra("RIDE_PENDINGAMOUNT", 0);
        rideDistanceValue = getIntent().getFloatExtra("RIDE_DISTANCE", 0);
        rideFreeRides = getIntent().getIntExtra("RIDE_FREE_RIDES", 0);
        rideTime = getIntent().getLongExtra("RIDES_TOTAL_TIME", 0);
        rideVehicleNumber = getIntent().getStringExtra("VEHICLE_NUMBER");
        vehicleTypeId = getIntent().getLongExtra("VEHICLE_TYPE_ID", 0);

        // Unchecked cast of a serialized extra. The adaptor re-maps every element through JSON
        // before reading it, so element types are not relied on here.
        rideUserSubscriptionRideDomains = (List<UserSubscriptionRideDomain>) getIntent().getSerializableExtra("RIDE_SUBSCRIPTIONS");

        // A null or empty list leaves the section at its layout visibility, and
        // rideSubscriptionRecyclerView and billSubscriptionAdaptor stay null.
        if(rideUserSubscriptionRideDomains != null && rideUserSubscriptionRideDomains.size() >0) {
            rideSubscription.setVisibility(View.VISIBLE);
            rideSubscriptionRecyclerView = findViewById(R.id.rides_subscription_view);
            billSubscriptionAdaptor = new BillSubscriptionAdaptor(getApplicationContext(), rideUserSubscriptionRideDomains);
            rideSubscriptionRecyclerView.setAdapter(billSubscriptionAdaptor);
            rideSubscriptionRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        }


        rideCodeField.setText(String.format("Trip ID: %s",rideCode));
        // Date and time are joined with a colon, and a missing string extra prints as "null".
        rideStartDateField.setText(String.format("%s:%s",rideStartDate, rideStartTime));
        rideEndDateField.setText(String.format("%s:%s",rideEndDate, rideEndTime));
        rideSourceField.setText(rideSource);
        rideDestinationField.setText(rideDestination);
        // %s on a Double prints Double.toString with no fixed decimals, so 10.0 shows as "10.0"
        // and 12.345 as "12.345".
        rideFareField.setText(String.format("%s",rideFare));
        rideDiscountField.setText(String.format("%s",rideDiscount));
        rideTaxField.setText(String.format("%s",rideTax));
        rideAmountField.setText(String.format("%s",rideAmount));
        rideAmountPaidField.setText(String.format("%s",rideAmountPaid));
        // The Double is unboxed and compared with 0, so any non-zero value, including a negative
        // one, tints the row; the same rule applies to the pending amount and free rides below.
        if(rideAmountPaid != 0) {
            lay_bill_wallet.setBackgroundColor(Color.parseColor("#FFF46A6A"));
        }
        ridePendingAmountField.setText(String.format("%s",ridePendingAmount));

        if(ridePendingAmount != 0) {
            lay_bill_remaining_amount.setBackgroundColor(Color.parseColor("#FFF46A6A"));
        }
        // Locale.US forces a dot as the decimal separator whatever the device locale is.
        rideDistance.setText(String.format(Locale.US,"%.2f", rideDistanceValue / 1000f));
        if(vehicleTypeId != 4L) {
            // Calories are km times 25 and carbon is km times 250; for 2500, that gives 62.50 and
            // 625.00.
            rideCalories.setText(String.format(Locale.US,"%.2f", rideDistanceValue * 25 / 1000f));
            rideCarbon.setText(String.format(Locale.US,"%.2f", rideDistanceValue * 250 / 1000f));
        } else {
            rideCalories.setText("0");
            rideCarbon.setText("0");
        }
        rideFreeRidesUsed.setText(String.format("%d", rideFreeRides));
        if(rideFreeRides != 0) {
            lay_bill_free_ride.setBackgroundColor(Color.parseColor("#FFF46A6A"));
        }
        // No conversion is applied, so the extra is shown as minutes as given: 42 becomes
        // "42mins".
        rideTimeField.setText(String.format("%dmins", rideTime));
        rideVehicleNumberField.setText(rideVehicleNumber);
        fromRideScreen = getIntent().getBooleanExtra("FROM_RIDE",false);

        // The two checks are separate ifs, but since the values differ at most one icon change
        // applies.
        if(vehicleTypeId == 4L) {
            rideVehicleIcon.setImageResource(R.drawable.ic_scooter_icon);
        }
        if(vehicleTypeId == 3L) {
            rideVehicleIcon.setImageResource(R.drawable.ic_directions_electric_bike);
        }


        // The editor is created once here and reused by areYouEnjoyedRide and its Yes handler.
        sp = getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        editor = sp.edit();
        // Defaults to false, so the dialog appears only after some other part of the app has
        // stored true.
        if (sp.getBoolean("askRateUs", false)) {
            areYouEnjoyedRide();
        }


    }


    /**
     * Opens a share chooser with fixed plain-text subject and body. Any failure to start it, such
     * as no matching app, is logged and swallowed.
     */
    public void rideShareIntent(){


        try{

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"My application name");
            intent.putExtra(Intent.EXTRA_TEXT,"\nHey, check out Telneren\n\n");
            startActivity(Intent.createChooser(intent, "choose one"));

        }catch (Exception e){
            Log.e("error",e.toString());

        }

    }



    /**
     * The flag is cleared before the dialog is built, so each time askRateUs is set true the
     * dialog is offered at most once. apply() writes asynchronously.
     */
    public void areYouEnjoyedRide(){

        editor.putBoolean("askRateUs", false).apply();


        new DialogBox.Builder(this)
                .setTitle("Enjoying using Telneren?")
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Yes")
                .setNegativeBtnText("No")
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.ic_enjoy)   //Pass your Gif here
                .isCancellable(true)
                .OnPositiveClicked(() -> {

                    // Adds one to the stored counter (2 becomes 3) and saves it before
                    // saveRequestCount is called.
                    editor.putInt("rating_requested_count",sp.getInt("rating_requested_count",0) + 1);
                    editor.apply();
                    userService.saveRequestCount(loadingView);
                })
                .OnNegativeClicked(() -> {
                    // The No answer opens the feedback dialog under the tag "feedback".
                    FragmentManager fm = getSupportFragmentManager();
                    FeedbackFragment fragment = FeedbackFragment.newInstance();
                    fragment.show(fm, "feedback");

                })
                .build();
    }

    /**
     * Shows the rating dialog under the tag "fragment_rate_bar" in this activity's fragment
     * manager.
     */
    public void showRatingBar() {
        FragmentManager fm = getSupportFragmentManager();
        RatingBarFragment ratingDialog = RatingBarFragment.newInstance();
        ratingDialog.show(fm, "fragment_rate_bar");

    }


    /**
     * Errors are shown the same way as any other message: as a short toast.
     */
    public void showError(String message) {
        showToastMessage(message);
    }

    @Override
    public void onBackPressed() {
        // Starting MapsActivity with NEW_TASK and CLEAR_TASK replaces the whole back stack.
        // super.onBackPressed still runs afterwards and finishes this activity.
        if(fromRideScreen) {
            Intent homeIntent = new Intent(getApplicationContext(), MapsActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        }
        super.onBackPressed();

    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(this, message);
    }


}
