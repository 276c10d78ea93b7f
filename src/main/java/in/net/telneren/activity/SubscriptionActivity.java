/*
 * Shows subscription plans in two tabs, available and availed, with a spinner that filters both
 * tabs by area. onCreate shows a loader and asks the shared UserSubscriptionService for data. The
 * service's callback setupViewPager stores the three lists, builds the tabs and fills the spinner
 * through showAreas. Choosing a spinner entry calls showSubscriptions, which hands each fragment
 * either the full lists or only the entries whose area matches. The back button may first open
 * another screen, depending on the launch extras.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.net.telneren.domain.AreaDomain;
import in.net.telneren.domain.SubscriptionDomain;
import in.net.telneren.fragment.AvailableSubscriptionFragment;
import in.net.telneren.fragment.AvailedSubscriptionFragment;
import in.net.telneren.services.UserSubscriptionService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends AppCompatActivity implements UserSubscriptionService.subscriptionCallBack {

    ViewPager viewPager;
    TabLayout tabLayout;
    CustomLoaderDialog loadingView;
    RelativeLayout navigationBack;
    TextView city, noSubscriptionLabel;
    Spinner area;
    List<SubscriptionDomain> availableSubscription, availedSubscription;
    List<AreaDomain> areas;
    /**
     * Created once as fields so the spinner listener pushes new content into the same fragment
     * instances that the pager shows.
     */
    AvailableSubscriptionFragment availableSubscriptionFragment = new AvailableSubscriptionFragment();
    AvailedSubscriptionFragment availedSubscriptionFragment = new AvailedSubscriptionFragment();
    private UserSubscriptionService userSubscriptionService;
    /**
     * member is read from preferences in onCreate, and singlePublicArea is recomputed by each
     * showAreas call. Both are passed to the fragments on every filter.
     */
    boolean member, singlePublicArea, fromWalletScreen, fromPushNotification;
    SharedPreferences sp;
    ImageView noDataScreen;
    /**
     * The tab opened once data arrives. It is 0 for available, or 1 for availed when the intent
     * carries a pageIndex extra.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscripion);

        loadingView = new CustomLoaderDialog(this);
        userSubscriptionService = UserSubscriptionService.getInstance();
        userSubscriptionService.setActivityInstance(this);

        viewPager = findViewById(R.id.subscription_view_pager);
        tabLayout = findViewById(R.id.subscription_tabs);
        city = findViewById(R.id.city_name);
        area = findViewById(R.id.subscription_area);
        navigationBack = findViewById(R.id.navigation_back);
        noSubscriptionLabel = findViewById(R.id.subscription_no_subscription);
        noDataScreen = findViewById(R.id.no_data_screen);

        fromPushNotification = getIntent().getBooleanExtra("fromPushNotification",false);
        fromWalletScreen = getIntent().getBooleanExtra("fromWalletScreen",false);

        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Resets isNewMembership to false when this screen opens. The write is skipped when the
        // flag is already false.
        if(sp.getBoolean("isNewMembership",false)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isNewMembership",false);
            editor.apply();
        }

        city.setText(sp.getString("userCity",""));
        member = sp.getBoolean("telneren_member", false);

        navigationBack.setOnClickListener(v -> {
            onBackPressed();
        });

        area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedName = (String) parent.getItemAtPosition(position);
                // Besides user picks, this also runs when the spinner first settles on entry 0, so
                // the fragments are filled without a tap.
                showSubscriptions(selectedName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadingView.show();
        // Results arrive through setupViewPager or showError, and each of them dismisses the
        // loader.
        userSubscriptionService.getSubscriptions();

        // An extra named pageIndex with any value selects the second tab. When the intent has no
        // extras, getExtras returns null, the exception is swallowed and tab 0 stays.
        Bundle extras = getIntent().getExtras();
        try {
            if (extras.get("pageIndex") != null) {
                pageIndex = 1;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void setupViewPager(List<SubscriptionDomain> available, List<SubscriptionDomain> availed, List<AreaDomain> listOfAreas) {
        loadingView.dismiss();
        // Null lists become empty ones so showSubscriptions can loop over them without checks.
        availableSubscription = available == null ? new ArrayList<>() : available;
        availedSubscription = availed == null ? new ArrayList<>() : availed;
        areas = listOfAreas == null ? new ArrayList<>() : listOfAreas;
        // With no areas there is no pager and no spinner entry, only the empty-state label and
        // image.
        if(areas.size() <=0){
            noSubscriptionLabel.setVisibility(View.VISIBLE);
            noDataScreen.setVisibility(View.VISIBLE);
        } else {
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(availableSubscriptionFragment, "Available");
            adapter.addFragment(availedSubscriptionFragment, "Availed");
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            showAreas(areas);
        }
        // Moves both the tab strip and the pager to pageIndex, which is 0 or 1.
        tabLayout.setScrollPosition(pageIndex, 0f, true);
        viewPager.setCurrentItem(pageIndex);
    }

    public void showSubscriptions(String areaName) {
        // "All areas" passes the unfiltered lists, with the flag true unless the only area is a
        // public one. A single-area filter always passes false.
        if(areaName.equals("All areas")) {
            availableSubscriptionFragment.setCotent(availableSubscription, !singlePublicArea, member);
            availedSubscriptionFragment.setCotent(availedSubscription, !singlePublicArea);
        } else {
            List<SubscriptionDomain> availableInArea = new ArrayList<>();
            List<SubscriptionDomain> availedInArea = new ArrayList<>();
            for (SubscriptionDomain subscription : availableSubscription) {
                // An entry matches an area's name either as it is or with "Rest of " in front,
                // which mirrors the labels built in showAreas. For example, the entry "Rest of X"
                // keeps subscriptions whose area is X.
                if (areaName.equals(subscription.getArea().getAreaName()) || areaName.equals("Rest of " +subscription.getArea().getAreaName()) ) {
                    availableInArea.add(subscription);
                }
            }
            for (SubscriptionDomain subscription : availedSubscription) {
                if (areaName.equals(subscription.getArea().getAreaName()) || areaName.equals("Rest of " +subscription.getArea().getAreaName()) ) {
                    availedInArea.add(subscription);
                }
            }

            availableSubscriptionFragment.setCotent(availableInArea, false, member);
            availedSubscriptionFragment.setCotent(availedInArea, false);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i in
     * each list refers to the same page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Builds the spinner labels. A single private area shows just its name. A single public area
     * shows only "All areas" and sets singlePublicArea. With several areas, "All areas" comes
     * first, then private names as they are and public names with "Rest of " in front. For
     * example, private A and public B give [All areas, A, Rest of B].
     */
    public void showAreas(List<AreaDomain> areaList) {
        List<String> areaNames = new ArrayList<String>();
        // Cleared first so a value from an earlier call cannot survive a new area list.
        singlePublicArea = false;

        if (areaList != null && areaList.size() > 0) {
            if (areaList.size() == 1) {
                AreaDomain area = areaList.get(0);
                if (area.getPrivateArea()) {
                    areaNames.add(area.getAreaName());
                } else {
                    areaNames.add("All areas");
                    singlePublicArea = true;
                }
            } else {
                areaNames.add("All areas");
                for (int i = 0; i < areaList.size(); i++) {
                    AreaDomain area = areaList.get(i);
                    if (area.getPrivateArea()) {
                        areaNames.add(area.getAreaName());
                    } else {
                        areaNames.add("Rest of " + area.getAreaName());
                    }
                }
            }
        }

        ArrayAdapter<String> areasAdaptor = new ArrayAdapter<String>(SubscriptionActivity.this, R.layout.view_spinner, areaNames);
        area.setAdapter(areasAdaptor);
        // Selecting entry 0 starts filtering for it through the item-selected listener.
        if(areaNames.size() > 0)
           area.setSelection(0);
    }

    @Override
    public void showError(String errorMessage) {
        loadingView.dismiss();
        showToastMessage(errorMessage);
    }

    @Override
    public void onBackPressed() {
        // When launched from a push notification or the wallet screen, that screen is started
        // before this one finishes, so back leads there instead of to whatever the back stack
        // holds.
        if (fromPushNotification) {
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
        } else if (fromWalletScreen) {
            startActivity(new Intent(getApplicationContext(),WalletActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (loadingView != null && loadingView.isShowing()) { loadingView.dismiss(); }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(this, message);
    }

}
