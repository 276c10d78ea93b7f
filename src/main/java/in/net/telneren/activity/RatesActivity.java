/*
 * Shows the rate chart for the user's city and lets the user narrow it by area through a spinner.
 * onCreate registers the activity with the shared UserRateChartService, shows a loader and
 * requests rates. The service answers through showAreas, setRates or showError. setRates flattens
 * the rates into Rates rows and shows them all, showAreas fills the spinner, and each spinner
 * choice calls setContent to rebuild the list adapter from ratesList and singlePublicArea.
 */
package in.net.telneren.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.adapter.RatesAdapter;
import in.net.telneren.domain.AreaDomain;
import in.net.telneren.domain.RateChartDomain;
import in.net.telneren.services.UserRateChartService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

public class RatesActivity extends AppCompatActivity implements UserRateChartService.rateChartCallback {

    private RecyclerView recyclerView;
    private UserRateChartService userRateChartService;

    private RelativeLayout ratesBack;
    
    private TextView city;
    private Spinner area;
    /**
     * Rows built by setRates; setContent reads it both for the full list and for every area
     * filter.
     */
    private List<Rates> ratesList;
    private CustomLoaderDialog loadingView;
    private List<RateChartDomain> rateChartDomains;
    private SharedPreferences sp;

    ImageView noDataScreen;
    private TextView noRatesAvailable;
    /**
     * True only when exactly one area came back and it is public; then setContent passes false
     * instead of true as the adapter's third argument for "All areas".
     */
    boolean singlePublicArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rates);

        recyclerView = findViewById(R.id.ratesRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        userRateChartService = UserRateChartService.getInstance();
        userRateChartService.setActivityInstance(this);

        noDataScreen = findViewById(R.id.no_data_screen);
        noRatesAvailable = findViewById(R.id.no_rates);

        // Back Button
        ratesBack = findViewById(R.id.rates_back);
        ratesBack.setOnClickListener(v-> {
            onBackPressed();
        });

        // Area and City
        city = findViewById(R.id.city_name);
        area = findViewById(R.id.searchArea);

        area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entries are the strings built in showAreas, so the label itself, not an id,
                // selects the filter.
                String areaName = (String) parent.getItemAtPosition(position);
                setContent(areaName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        loadingView = new CustomLoaderDialog(this);
        // Stays up until showAreas or showError dismisses it; setRates does not close it.
        loadingView.show();
        sp = getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        // Blank when no "userCity" value has been saved.
        city.setText(sp.getString("userCity", ""));
        userRateChartService.getRates();
    }

    /**
     * Builds the spinner labels from the returned areas; null leaves the spinner empty. A single
     * private area gives just its name, and a single public area gives only "All areas". Otherwise
     * "All areas" comes first, then each private area by name and each public one as "Rest of
     * <name>": private "Campus" and public "Central" give [All areas, Campus, Rest of Central].
     */
    @Override
    public void showAreas(List<AreaDomain> areaDomainList) {
        loadingView.dismiss();
        List<String> areaList = new ArrayList<String>();
        // Reset on each call so an earlier answer cannot leave it set.
        singlePublicArea = false;
        // An empty list shows the no-rates views, then falls into the else branch below, so the
        // spinner still gets "All areas".
        if(areaDomainList != null && areaDomainList.size() == 0) {
            noRatesAvailable.setVisibility(View.VISIBLE);
            noDataScreen.setVisibility(View.VISIBLE);
        }
        if(areaDomainList != null) {
            if(areaDomainList.size() == 1) {
                AreaDomain areaDomain = areaDomainList.get(0);
                if(areaDomain.getPrivateArea()) {
                    areaList.add(areaDomain.getAreaName());
                } else {
                    areaList.add("All areas");
                    singlePublicArea = true;
                }
            } else {
                areaList.add("All areas");
                for(int i = 0; i < areaDomainList.size(); i++) {
                    AreaDomain areaDomain = areaDomainList.get(i);
                    if(areaDomain.getPrivateArea()) {
                        areaList.add(areaDomain.getAreaName());
                    } else {
                        areaList.add("Rest of " + areaDomain.getAreaName());
                    }
                }
            }
        }
        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this, R.layout.view_spinner, areaList);
        area.setAdapter(areaAdapter);
    }

    /**
     * Replaces ratesList with one row per rate, taking the vehicle type's name, note and id and
     * the area's name and private flag, then shows the unfiltered list.
     */
    @Override
    public void setRates(List<RateChartDomain> rateChartDomains) {
        this.rateChartDomains = rateChartDomains;
        ratesList = new ArrayList<Rates>();

        for(RateChartDomain rate : rateChartDomains) {
            Rates rat = new Rates();
            rat.setCycleType(rate.getVehicleType().getName());
            rat.setRate(rate.getAmount());
            rat.setDeposit(rate.getSecurityDeposit());
            rat.setArea(rate.getArea().getAreaName());
            rat.setDuration(rate.getDuration());
            rat.setPrivateArea(rate.getArea().getPrivateArea());
            rat.setNote(rate.getVehicleType().getNote());
            rat.setInitialCharge(rate.getInitialCharge());
            rat.setVehicleTypeId(rate.getVehicleType().getId());
            ratesList.add(rat);
        }
        setContent("All areas");
    }

    @Override
    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * "All areas" shows every row. Any other label keeps rows whose area equals it or whose "Rest
     * of " plus area equals it, so "Rest of Central" keeps rows with area "Central". Filtered
     * lists always pass false to the adapter.
     */
    public void setContent(String areaName) {
        if (areaName.equals("All areas")) {
            RatesAdapter ratesAdapter = new RatesAdapter(this, ratesList, !singlePublicArea);
            recyclerView.setAdapter(ratesAdapter);
        } else {
            List<RatesActivity.Rates> areaRates = new ArrayList<RatesActivity.Rates>();
            for (RatesActivity.Rates rat: ratesList) {
                if(areaName.equals(rat.getArea()) || areaName.equals("Rest of " + rat.getArea()))
                    areaRates.add(rat);
            }
            RatesAdapter ratesAdapter = new RatesAdapter(this, areaRates, false);
            recyclerView.setAdapter(ratesAdapter);
        }
    }

    /**
     * Closes a loader still showing so the dialog does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Flat display row per rate; as a non-static inner class each instance holds a reference to
     * the activity.
     */
    public class Rates {
        double rate;
        double deposit;
        boolean privateArea;
        String cycleType;
        String area;
        String note;
        int duration;
        double initialCharge;
        long vehicleTypeId;

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getCycleType() {
            return cycleType;
        }

        public void setCycleType(String cycleType) {
            this.cycleType = cycleType;
        }

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public double getDeposit() {
            return deposit;
        }

        public void setDeposit(double deposit) {
            this.deposit = deposit;
        }

        public boolean isPrivateArea() {
            return privateArea;
        }

        public void setPrivateArea(boolean privateArea) {
            this.privateArea = privateArea;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public double getInitialCharge() {
            return initialCharge;
        }

        public void setInitialCharge(double initialCharge) {
            this.initialCharge = initialCharge;
        }

        public long getVehicleTypeId() {
            return vehicleTypeId;
        }

        public void setVehicleTypeId(long vehicleTypeId) {
            this.vehicleTypeId = vehicleTypeId;
        }
    }
    public void showToastMessage(String message) {
        TelnerenToast.showShort(this,message);
    }
}
