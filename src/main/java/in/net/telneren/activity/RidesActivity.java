/*
 * Lists the rides returned by RideService in a RecyclerView, or shows an empty-state label and
 * image when there are none. onCreate registers this activity with the shared service instance,
 * shows a loading dialog and hands the service the list, the empty-state views and the loader. The
 * service answers through showRides, showNoRides or showError. The loader is closed on destroy if
 * it is still showing.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.domain.RideDomain;
import in.net.telneren.services.RideService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.List;

public class RidesActivity extends AppCompatActivity implements RideService.ridesCallback {

    RecyclerView ridesView;
    RelativeLayout ridesBack;
    RidesAdaptor ridesAdaptor;
    private RideService rideService;
    CustomLoaderDialog loadingView;
    TextView noRides;
    ImageView noDataScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rides);

        ridesView = this.findViewById(R.id.rides_view);
        ridesBack = this.findViewById(R.id.rides_back);
        noRides = this.findViewById(R.id.rides_noRides);
        noDataScreen = this.findViewById(R.id.no_data_screen);
        rideService = RideService.getInstance();
        // The service needs this activity before getUserRides runs, because its results come back
        // through the ridesCallback methods.
        rideService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);

        loadingView.show();
        rideService.getUserRides(ridesView,noRides,noDataScreen,loadingView);

        ridesBack.setOnClickListener(v -> onBackPressed());

    }

    /**
     * Hides both empty-state views in case an earlier call showed them, then builds a new adapter
     * over the given list. The activity itself goes in as the second context so that row taps
     * start BillActivity from an activity and not from the application context.
     */
    public void showRides(List<RideDomain> userRidesData, RecyclerView ridesView, TextView noRides){
        noRides.setVisibility(View.INVISIBLE);
        noDataScreen.setVisibility(View.INVISIBLE);
        ridesAdaptor = new RidesAdaptor(getApplicationContext(),this,userRidesData);
        ridesView.setAdapter(ridesAdaptor);
        ridesView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    public void showNoRides(TextView noRides, ImageView noDataScreen){
        noRides.setVisibility(View.VISIBLE);
        noDataScreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(String errorMessage) {
        showToastMessage(errorMessage);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from leaking when the activity closes while
        // the request is still loading.
        if (loadingView != null && loadingView.isShowing()) { loadingView.dismiss(); }
        super.onDestroy();
    }

    public void showToastMessage(String message){
        TelnerenToast.showShort(this,message);
    }


}
