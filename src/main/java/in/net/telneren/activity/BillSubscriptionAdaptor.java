/*
 * RecyclerView adapter that shows one row per subscription entry passed in by BillActivity, with
 * the subscription name and its ride count. Each bind first converts its entry through Gson into a
 * UserSubscriptionRideDomain before reading it. Rows are inflated from view_bill_subscription and
 * their two text views are looked up once per holder.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.net.telneren.domain.UserSubscriptionRideDomain;

import java.util.List;

public class BillSubscriptionAdaptor extends RecyclerView.Adapter<BillSubscriptionAdaptor.BillSubscriptionViewHolder> {

    /**
     * Kept by reference, not copied, and getItemCount reads its size on every call, so later
     * changes to the list show only after the adapter is notified.
     */
    private List<UserSubscriptionRideDomain> userSubscriptionRideDomains;
    /**
     * Created once per adapter and reused for the JSON round trip on every bind.
     */
    private Gson gson;
    private LayoutInflater inflater;

    public BillSubscriptionAdaptor(Context context, List<UserSubscriptionRideDomain> userSubscriptionRideDomains) {
        this.inflater = LayoutInflater.from(context);
        this.userSubscriptionRideDomains = userSubscriptionRideDomains;
        this.gson = new GsonBuilder().create();
    }


    @Override
    public  BillSubscriptionAdaptor.BillSubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching it here
        // would throw.
        View rows = inflater.inflate(R.layout.view_bill_subscription, parent, false);
        return new  BillSubscriptionAdaptor.BillSubscriptionViewHolder(rows);

    }


    @Override
    public void onBindViewHolder(BillSubscriptionAdaptor.BillSubscriptionViewHolder holder, int position) {

        // Round-trip through JSON so entries deserialized as generic maps become typed domains
        UserSubscriptionRideDomain subscription = gson.fromJson(gson.toJson(userSubscriptionRideDomains.get(position)) ,UserSubscriptionRideDomain.class );
        holder.billSubscriptionName.setText(subscription.getSubscriptionName());
        // String.format without a Locale uses the device's default locale for the count.
        holder.billSubscriptionRides.setText(String.format("%d", subscription.getNoOfRides()));
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; BillActivity creates this adapter only for a non-empty list.
        return this.userSubscriptionRideDomains.size();
    }

     /**
      * The find-view lookups run once per created holder, and bind reuses the two cached views.
      */
     class BillSubscriptionViewHolder extends RecyclerView.ViewHolder {
        TextView billSubscriptionName, billSubscriptionRides;
        public BillSubscriptionViewHolder(View itemView) {
            super(itemView);
            billSubscriptionName = itemView.findViewById(R.id.bill_subscription_name);
            billSubscriptionRides = itemView.findViewById(R.id.bill_subscription_rides);

        }
    }
}
