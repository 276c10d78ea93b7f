/*
 * Binds RatesActivity.Rates entries to rate-card rows in a RecyclerView. Each bind picks the
 * vehicle icon, text colour and icon background from the vehicle type id. It builds the price
 * lines according to whether an initial charge applies. It then shows or hides the area according
 * to the flag given at construction.
 */
package in.net.telneren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.R;
import in.net.telneren.activity.RatesActivity;

import java.util.List;

public class RatesAdapter extends RecyclerView.Adapter<RatesAdapter.RatesHolder> {

    private Context context;
    private List<RatesActivity.Rates> ratesList;
    /**
     * A boxed flag that is unboxed in onBindViewHolder, so passing null makes the first bind throw
     * NullPointerException.
     */
    private Boolean showAreas;

    public RatesAdapter(Context context, List<RatesActivity.Rates> ratesList, Boolean showAreas) {
        this.context = context;
        this.ratesList = ratesList;
        this.showAreas = showAreas;
    }

    @NonNull
    @Override
    public RatesAdapter.RatesHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rate_card, viewGroup, false);
        return new RatesAdapter.RatesHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RatesHolder ratesHolder, int position) {
        RatesActivity.Rates rates = ratesList.get(position);
        ratesHolder.cycleType.setText(rates.getCycleType());
        // vehicle type 4 is the e-scooter, 3 the electric bike
        if (rates.getVehicleTypeId() == 4L || rates.getVehicleTypeId() == 3L) {
            // These two types also get colorGreen text and the dark_green_circle_bg background;
            // every other id falls through to the plain bike icon with colorPrimaryDark text.
            ratesHolder.ratesVehicleIcon.setImageResource(rates.getVehicleTypeId() == 4L ? R.drawable.ic_scooter_icon : R.drawable.ic_directions_electric_bike);
            ratesHolder.cycleType.setTextColor(context.getResources().getColor(R.color.colorGreen));
            ratesHolder.ratesVehicleIconLay.setBackgroundResource(R.drawable.dark_green_circle_bg);
        } else {
            ratesHolder.ratesVehicleIcon.setImageResource(R.drawable.ic_directions_bike);
            ratesHolder.cycleType.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            ratesHolder.ratesVehicleIconLay.setBackgroundResource(R.drawable.btn_circle_bg);
        }
        // With an initial charge, the headline is the rate plus the charge for the first period,
        // and a second line gives the bare rate for each extra period: rate 10, charge 5 and
        // duration 30 give 15 for the first 30 minutes, then 10 for every additional 30. A charge
        // of zero or less takes the else branch and shows only the rate per period.
        if (rates.getInitialCharge() > 0) {
            ratesHolder.ratesRide.setText(String.format("%s%s", context.getString(R.string.rupee), rates.getRate() + rates.getInitialCharge()));
            ratesHolder.rateLabel.setText(String.format("for first %s Minutes", rates.getDuration()));

            ratesHolder.additionalRateLay.setVisibility(View.VISIBLE);
            ratesHolder.additionalRate.setText(String.format("%s%s for every additional %s Minutes ",
                    context.getString(R.string.rupee),
                    rates.getRate(),
                    rates.getDuration()));
        } else {
            ratesHolder.ratesRide.setText(String.format("%s%s", context.getString(R.string.rupee), rates.getRate()));
            ratesHolder.rateLabel.setText(String.format("for every %s Minutes", rates.getDuration()));
            // Hidden here and shown in the branch above, so a recycled card never keeps the
            // additional-rate line of a previous entry.
            ratesHolder.additionalRateLay.setVisibility(View.GONE);
        }
        // Private areas show their name; others read "Rest of" followed by the name. Hidden area
        // views are never shown again, which holds because showAreas is set only in the
        // constructor.
        if (showAreas) {
            if (rates.isPrivateArea()) {
                ratesHolder.area.setText(rates.getArea());
            } else {
                ratesHolder.area.setText("Rest of " + rates.getArea());
            }
        } else {
            ratesHolder.area.setVisibility(View.GONE);
            ratesHolder.areaLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return ratesList.size();
    }

    /**
     * Looks up every view once per inflated card, so binding only has to set values.
     */
    public class RatesHolder extends RecyclerView.ViewHolder {

        public TextView cycleType;
        public TextView ratesRide;
        public TextView areaLabel, area;
        public TextView rateLabel;
        public RelativeLayout additionalRateLay;
        public TextView additionalRate;
        public ImageView ratesVehicleIcon;
        public RelativeLayout ratesVehicleIconLay;

        public RatesHolder(View view) {
            super(view);
            cycleType = view.findViewById(R.id.cycleType);
            ratesRide = view.findViewById(R.id.rideRate);
            areaLabel = view.findViewById(R.id.areaLabel);
            area = view.findViewById(R.id.area);
            rateLabel = view.findViewById(R.id.rateLabel);
            additionalRateLay = view.findViewById(R.id.additional_rate_lay);
            additionalRate = view.findViewById(R.id.additional_rate);
            ratesVehicleIcon = view.findViewById(R.id.rates_vehicle_icon);
            ratesVehicleIconLay = view.findViewById(R.id.rates_vehicle_icon_lay);
        }
    }

}
