/*
 * Shows a four-page swipeable manual with a dot indicator and next and previous buttons.
 * onPageSelected keeps mCurrentPage and sets the button labels. videoOperation uses that same page
 * number to choose an action: page 0 opens subscriptions, page 1 checks the camera permission
 * before opening the QR scanner, page 2 ends an ongoing ride, and page 3 goes back. The camera
 * request returns through onRequestPermissionsResult under MY_CAMERA_REQUEST_CODE.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import in.net.telneren.R;
import in.net.telneren.adapter.VideoSlideAdapter;
import in.net.telneren.utils.TelnerenToast;

public class UserManualActivity extends AppCompatActivity {

    /**
     * Links the camera request in validateCameraPermission to its result handler.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 2;
    private ViewPager slideViewPager;
    private LinearLayout dotLayout;
    private Button nextButton;
    private Button prevButton;
    private TextView[] mDots;
    private RelativeLayout closeButton;
    private Button videoButton;
    /**
     * Starts at 0 to match addDotsIndicator(0). It changes only in onPageSelected, and
     * videoOperation switches on it.
     */
    private int mCurrentPage;
    private boolean fromRideScreen;
    boolean useLocation = false;

    /**
     * The activity context starts the scanner, and the application context is used to build the
     * intents.
     */
    Context intentContext;
    Context applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);
        intentContext = this;
        applicationContext = getApplicationContext();
        slideViewPager = findViewById(R.id.video_viewPager);
        dotLayout = findViewById(R.id.video_linearLayout);
        nextButton = findViewById(R.id.video_next);
        prevButton = findViewById(R.id.video_prev);
        closeButton = findViewById(R.id.navigation_back);
        videoButton = findViewById(R.id.video_button);
        Intent intent = getIntent();
        fromRideScreen = intent.getBooleanExtra("telneren_ride_screen", false);
        VideoSlideAdapter videoSlideAdapter = new VideoSlideAdapter(this);
        slideViewPager.setAdapter(videoSlideAdapter);
        addDotsIndicator(0);
        slideViewPager.addOnPageChangeListener(viewListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, index 4 is past the end, and ViewPager clamps it to the last
                // page, so the tap does nothing; its label is blank there.
                slideViewPager.setCurrentItem(mCurrentPage+1);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 the index -1 is clamped to 0. The button is also disabled and hidden
                // there.
                slideViewPager.setCurrentItem(mCurrentPage-1);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoOperation();
            }
        });
    }

    public void addDotsIndicator(int position){
        // The count of 4 also decides which page counts as last in onPageSelected. videoOperation
        // handles pages 0 to 3.
        mDots = new TextView[4];
        dotLayout.removeAllViews();

        for(int i=0; i < mDots.length; i++){
            mDots[i] = new TextView(this);
            // The HTML entity renders as a bullet character, one per page.
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(50);
            mDots[i].setTextColor(getResources().getColor(R.color.colorGrey));
            dotLayout.addView(mDots[i]);
        }
        if(mDots.length > 0){
            // The current page's dot is white and the rest stay grey. position must be below 4.
            mDots[position].setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    ViewPager.OnPageChangeListener viewListener= new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
            mCurrentPage = position;
            // Page 0 hides previous and offers Purchase Membership. The last page blanks next and
            // offers Finish. Page 1 offers Start Ride and page 2 offers End Ride.
            if (position == 0){
                nextButton.setEnabled(true);
                prevButton.setEnabled(false);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setText("NEXT");
                videoButton.setText("Purchase Membership");
            }

            else if(position == mDots.length - 1){
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("");
                videoButton.setText("Finish");
            }
            else{
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("NEXT");
                if(position == 1){
                    videoButton.setText("Start Ride");
                }
                else{
                    videoButton.setText("End Ride");
                }
            }
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void videoOperation(){
        // Each case matches the label set in onPageSelected for that page.
        switch (mCurrentPage){
            case 0 :
                Intent intent = new Intent(applicationContext, SubscriptionActivity.class);
                startActivity(intent);
                break;
            case 1 :
                validateCameraPermission(intentContext, applicationContext);
                break;
            case 2 :
                // A ride in progress is known only from the telneren_ride_screen extra. RideActivity
                // is then reopened in a fresh task with end_ride_button set.
                if(fromRideScreen){
                    Intent endTripIntent = new Intent(applicationContext, RideActivity.class);
                    endTripIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    endTripIntent.putExtra("end_ride_button", true);
                    startActivity(endTripIntent);

                }
                else{
                    TelnerenToast.showShort(UserManualActivity.this, "There is no ongoing ride.");
                }
                break;
            case 3 :
                onBackPressed();
                break;
        }
    }

    private void showQRScanner(Context intentContext, Context applicationContext){
        // The QR scanner is UnlockActivity, and the ride screen flag is passed on to it.
        Intent openQrScanner = new Intent(applicationContext, UnlockActivity.class);
        openQrScanner.putExtra("telneren_ride_screen", fromRideScreen);
        intentContext.startActivity(openQrScanner);
    }

    public void validateCameraPermission(Context intentContext, Context applicationContext) {
        // With the camera permitted the scanner opens at once. Otherwise the system dialog is
        // shown and the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            showQRScanner(intentContext, applicationContext);
        } else {
            ActivityCompat.requestPermissions(UserManualActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves the user on the manual with no message.
                    showQRScanner(intentContext, applicationContext);
                }
                break;
            }

        }
    }
}
