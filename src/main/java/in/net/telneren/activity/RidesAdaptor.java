/*
 * Binds a list of rides to row views, and opens a bill screen when the row of a finished ride is
 * tapped. Both binding and clicking read a Gson round-trip copy of the list entry, not the list's
 * own object. Each row shows the ride code, vehicle number, start time, source and destination,
 * with an icon chosen by vehicle type. A click splits the start and end timestamps into date and
 * time parts and packs the fare figures into intent extras.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.net.telneren.domain.RideDomain;

import java.util.List;

public class RidesAdaptor extends RecyclerView.Adapter<RidesAdaptor.RidesViewHolder>{
    private LayoutInflater inflater;
    private List<RideDomain> userRidesData;
    private Gson gson;
    private Context context;
    /**
     * Used only to start BillActivity. RidesActivity passes itself here, while context is the
     * application context used for inflating rows and building the intent.
     */
    private Context intentContext;

    public RidesAdaptor(Context context, Context intentContext, List<RideDomain> userRidesData){
        this.context = context;
        this.intentContext = intentContext;
        this.inflater = LayoutInflater.from(this.context);
        this.userRidesData = userRidesData;
        this.gson = new GsonBuilder().create();

    }
    @Override
    public RidesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.view_rides,parent,false);
        return new RidesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RidesViewHolder holder, int position) {
        // Serialising to JSON and reading it back gives a separate RideDomain, so nothing done
        // with currentRide touches the list entry.
        RideDomain currentRide = this.gson.fromJson(this.gson.toJson(this.userRidesData.get(position)), RideDomain.class);
        holder.tripId.setText(String.format("Trip ID: %s", currentRide.getRideCode()));
        holder.ridesBicyleNumber.setText(currentRide.getVehicleNumber());
        holder.rideStartDate.setText(currentRide.getStartTime());
        holder.rideDestination.setText(currentRide.getDestinationParking());
        holder.rideSource.setText(currentRide.getSourceParking());
        // Type id 4 gets the scooter icon and 3 the electric bike. Every other id, unknown ones
        // included, gets the plain bike.
        if(currentRide.getVehicleTypeId() == 4) {
            holder.rideVehicleIcon.setImageResource(R.drawable.ic_scooter_icon);
        }else if (currentRide.getVehicleTypeId() == 3) {
            holder.rideVehicleIcon.setImageResource(R.drawable.ic_directions_electric_bike);
        } else {
            holder.rideVehicleIcon.setImageResource(R.drawable.ic_directions_bike);
        }
    }

    @Override
    public int getItemCount() {
        return this.userRidesData.size();
    }

    class RidesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView rideSource,rideDestination, rideStartDate, ridesTotalTime;
        TextView ridesBicyleNumber, tripId;
        ImageView rideVehicleIcon;

        public RidesViewHolder(View itemView) {
            super(itemView);

            tripId = itemView.findViewById(R.id.trip_id);
            rideStartDate = itemView.findViewById(R.id.rides_fromdate);
            rideSource = itemView.findViewById(R.id.rides_source);
            rideDestination = itemView.findViewById(R.id.rides_destination);
            ridesTotalTime = itemView.findViewById(R.id.rides_total_time);
            ridesBicyleNumber = itemView.findViewById(R.id.rides_bicyle_number);
            rideVehicleIcon = itemView.findViewById(R.id.ride_vehicle_icon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            RideDomain selectedRide = gson.fromJson(gson.toJson(userRidesData.get(getAdapterPosition())), RideDomain.class);
            // A ride in progress has no end time and no bill yet.
            if (selectedRide.getEndTime() == null)
                return;
            // Keeps the first 16 characters and splits them at spaces. Index 0 is taken as the
            // date and index 1 as the time, so both timestamps need at least 16 characters with a
            // space inside that span.
            String[] startDateTime = selectedRide.getStartTime().substring(0,16).split(" ");
            String[] endDateTime = selectedRide.getEndTime().substring(0,16).split(" ");
            Intent billIntent =  new Intent(context, BillActivity.class);

            billIntent.putExtra("RIDE_CODE",selectedRide.getRideCode());
            billIntent.putExtra("RIDE_STARTDATE",startDateTime[0]);
            billIntent.putExtra("RIDE_STARTTIME",startDateTime[1]);
            billIntent.putExtra("RIDE_ENDDATE",endDateTime[0]);
            billIntent.putExtra("RIDE_ENDTIME",endDateTime[1]);
            billIntent.putExtra("RIDE_SOURCE",selectedRide.getSourceParking());
            billIntent.putExtra("RIDE_DESTINATION",selectedRide.getDestinationParking());
            billIntent.putExtra("RIDE_FARE",selectedRide.getRideAmount());
            billIntent.putExtra("RIDE_DISCOUNT",selectedRide.getDiscountAmount());
            billIntent.putExtra("RIDE_TAX",selectedRide.getTax());
            // The total is fare plus tax minus discount. For example, fare 50, tax 9 and discount
            // 5 give 54.
            billIntent.putExtra("RIDE_AMOUNT",selectedRide.getRideAmount() + selectedRide.getTax() - selectedRide.getDiscountAmount());
            billIntent.putExtra("RIDE_AMOUNTPAID",selectedRide.getAmountPaid());
            // Pending is the payable amount less what has been paid. For example, 54 payable with
            // 40 paid leaves 14.
            billIntent.putExtra("RIDE_PENDINGAMOUNT",selectedRide.getAmountPayable()-selectedRide.getAmountPaid());
            billIntent.putExtra("RIDE_DISTANCE",selectedRide.getTravelDistance());
            billIntent.putExtra("RIDE_FREE_RIDES",selectedRide.getFreeRidesUsed());
            billIntent.putExtra("RIDE_SUBSCRIPTIONS",selectedRide.getUserSubscriptionRides());
            billIntent.putExtra("RIDES_TOTAL_TIME",selectedRide.getTotalRideTime());
            billIntent.putExtra("VEHICLE_NUMBER",selectedRide.getVehicleNumber());
            billIntent.putExtra("COMPANY_ID",selectedRide.getCompanyId());
            billIntent.putExtra("VEHICLE_TYPE_ID",selectedRide.getVehicleTypeId());

            intentContext.startActivity(billIntent);
        }
    }
}
