/*
 * Walks a first-time user through four swipeable intro pages, then asks for location, storage and
 * camera access and moves on to the login or map screen. SliderAdapter fills the ViewPager.
 * viewListener keeps mCurrentPage, the dot row and the button states in step with the page shown.
 * Both the final NEXT tap and SKIP hand the permission list to PermissionUtils. All four of its
 * result callbacks call startRequiredActivity, so the user's answer never changes where they go
 * next.
 */
package in.net.telneren.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import in.net.telneren.R;
import in.net.telneren.adapter.SliderAdapter;
import in.net.telneren.utils.PermissionUtils;

import java.util.ArrayList;

public class OnboardingActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionUtils.PermissionResultCallback {

    /**
     * Permissions asked for in one batch; they are added once in onCreate.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private PermissionUtils permissionUtils;

    private ViewPager slideViewPager;
    private LinearLayout dotLayout;
    private Button nextButton,prevButton,skipButton;

    /**
     * One dot per page, rebuilt on every page change; its length (4) also defines which page
     * counts as last.
     */
    private TextView[] mDots;

    /**
     * Index of the page now shown, written only by onPageSelected and read by the button handlers.
     */
    private int mCurrentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // PermissionUtils reports back to this activity through the PermissionResultCallback
        // methods below.
        permissionUtils = new PermissionUtils(getApplicationContext(),this);

        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(READ_EXTERNAL_STORAGE);
        permissions.add(CAMERA);

        slideViewPager = findViewById(R.id.viewPager);
        dotLayout = findViewById(R.id.linearLayout);

        nextButton = findViewById(R.id.next);
        prevButton = findViewById(R.id.prev);
        skipButton = findViewById(R.id.skip);

        //create adapter
        SliderAdapter sliderAdapter = new SliderAdapter(this);

        // set adapter on viewpager
        slideViewPager.setAdapter(sliderAdapter);

        // Draws the dots once for page 0, since the listener is only attached on the next line.
        addDotsIndicator(0);
        slideViewPager.addOnPageChangeListener(viewListener);

        nextButton.setOnClickListener(view -> {
            // On the last page (index 3 with four dots) NEXT requests the permissions instead of
            // only paging.
            if (mCurrentPage == mDots.length - 1){
                // Request code 1 is passed back unchanged to the callbacks, which ignore it.
                permissionUtils.check_permission(permissions,"Please grant Telneren the following permissions",1);
            }

            slideViewPager.setCurrentItem(mCurrentPage + 1);
        });

        prevButton.setOnClickListener(view -> slideViewPager.setCurrentItem(mCurrentPage - 1));

        // SKIP goes straight to the permission request from any page, bypassing the remaining
        // slides.
        skipButton.setOnClickListener(view -> permissionUtils.check_permission(permissions,"Please grant Telneren the following permissions",1));
    }

    /**
     * Rebuilds all four dots in grey and then whitens the one at position; position must be 0 to 3
     * or the array index fails.
     */
    public void addDotsIndicator(int position){
        mDots = new TextView[4];
        // Clears the old dots first, otherwise each page change would append four more.
        dotLayout.removeAllViews();

        for (int i = 0 ; i < mDots.length; i++){
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(R.color.colorGrey));

            dotLayout.addView(mDots[i]);

        }
        if (mDots.length > 0){
            mDots[position].setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    // updates the dots and buttons for the selected page
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Refreshes the dots before storing the page, so both reflect the selected index.
            addDotsIndicator(position);
            mCurrentPage = position;

            // Page 0 hides PREV, the last page hides SKIP and renames NEXT, and middle pages show
            // all three buttons.
            if (position == 0){
                nextButton.setEnabled(true);
                prevButton.setEnabled(false);
                skipButton.setEnabled(true);

                skipButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);

                nextButton.setText("NEXT");
            }else if (position == mDots.length -1){
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                skipButton.setEnabled(false);

                prevButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.INVISIBLE);

                nextButton.setText("GET STARTED");
            }else {
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                skipButton.setEnabled(true);

                skipButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);

                nextButton.setText("NEXT");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so PermissionUtils can sort it into granted, partial, denied
        // or never-ask-again.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int requestCode) {
        startRequiredActivity();
    }

    @Override
    public void PartialPermissionGranted(int requestCode, ArrayList<String> granted_permissions) {
        startRequiredActivity();
    }

    @Override
    public void PermissionDenied(int requestCode) {
        startRequiredActivity();
    }

    @Override
    public void NeverAskAgain(int requestCode) {
        startRequiredActivity();
    }

    /**
     * Chooses the next screen from stored login state: a missing token or a user id of 0 (the
     * default when absent) means not logged in.
     */
    public void startRequiredActivity() {
        SharedPreferences sharedPreferences = getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        String authToken = sharedPreferences.getString("telneren_authToken", null);
        Long userId = sharedPreferences.getLong("telneren_userId", 0);

        if (authToken == null || userId == 0) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
            // onboarding.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
