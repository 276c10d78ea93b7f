/*
 * Binds a list of purchasable subscriptions to RecyclerView rows, one row per list entry, each
 * inflated from view_available_subscription. onBindViewHolder fills in the name, description,
 * validity, price, vehicle type, an optional membership note and, when enabled, the area. Each
 * row's Subscribe button reads the entry at the row's current adapter position. It passes that
 * entry's id, name and amount, with the type "Subscription", to the owning fragment's
 * initiatePayment. The adapter keeps the list reference it was given, so whoever changes that list
 * must call the matching notify method before the next layout.
 */
package in.net.telneren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.R;
import in.net.telneren.domain.SubscriptionDomain;
import in.net.telneren.fragment.AvailableSubscriptionFragment;

import java.util.List;

public class AvailableSubscriptionAdaptor extends RecyclerView.Adapter<AvailableSubscriptionAdaptor.AvailableSubscriptionHolder> {

    Context context;
    /**
     * Held by reference, not copied; getItemCount, every bind and every Subscribe tap index
     * straight into it.
     */
    List<SubscriptionDomain> availableSubscriptions;
    /**
     * Set only in the constructor, so every row of one adapter either shows or hides the area;
     * this is why the hiding branch never has to restore visibility later.
     */
    boolean showArea;
    boolean member;
    AvailableSubscriptionFragment availableSubscriptionFragment;

    public AvailableSubscriptionAdaptor(AvailableSubscriptionFragment availableSubscriptionFragment, Context context, List<SubscriptionDomain> availableSubscriptions, boolean showArea, boolean member) {
        this.context = context;
        this.availableSubscriptions = availableSubscriptions;
        this.showArea = showArea;
        this.availableSubscriptionFragment = availableSubscriptionFragment;
        this.member = member;
    }

    @NonNull
    @Override
    public AvailableSubscriptionHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_available_subscription, viewGroup, false);
        return new AvailableSubscriptionHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AvailableSubscriptionHolder availableSubscriptionHolder, int position) {
        SubscriptionDomain subscriptionDomain = availableSubscriptions.get(position);
        availableSubscriptionHolder.description.setText(subscriptionDomain.getDescription());
        // Only values above 1 get the plural: 30 gives "30 days", 1 gives "1 day", and 0 also
        // gives "0 day".
        availableSubscriptionHolder.validity.setText(String.format("%s %s", subscriptionDomain.getValidity(), subscriptionDomain.getValidity() > 1 ? "days" : "day"));
        // The amount is concatenated as a floating-point value, so an amount of 99 shows as
        // "₹99.0".
        availableSubscriptionHolder.amount.setText("₹" + subscriptionDomain.getAmount());

        // A private area shows its own name; any other area shows as its complement, e.g. an area
        // named Central becomes "Rest of Central".
        if (showArea) {
            if (subscriptionDomain.getArea().getPrivateArea()) {
                availableSubscriptionHolder.area.setText(subscriptionDomain.getArea().getAreaName());
            } else {
                availableSubscriptionHolder.area.setText("Rest of " + subscriptionDomain.getArea().getAreaName());
            }
        } else {
            availableSubscriptionHolder.area.setVisibility(View.GONE);
            availableSubscriptionHolder.areaLabel.setVisibility(View.GONE);
        }
        // electric vehicle types (3 and 4) use the green background
        if (subscriptionDomain.vehicleType.getId() == 3L || subscriptionDomain.vehicleType.getId() == 4L) {
            availableSubscriptionHolder.vehicleLay.setBackgroundResource(R.drawable.bottom_right_curved_green);
        } else {
            availableSubscriptionHolder.vehicleLay.setBackgroundResource(R.drawable.bottom_right_curved);
        }
        // Both branches set the visibility because rows are recycled; without the else branch, a
        // row reused from a subscription that had a note would keep showing it.
        if (subscriptionDomain.getMembershipNote() != null) {
            availableSubscriptionHolder.membershipNoteLay.setVisibility(View.VISIBLE);
            availableSubscriptionHolder.membershipNote.setText(subscriptionDomain.getMembershipNote());
        } else {
            availableSubscriptionHolder.membershipNoteLay.setVisibility(View.GONE);
        }
        availableSubscriptionHolder.name.setText(subscriptionDomain.getName());
        availableSubscriptionHolder.vehicleType.setText(subscriptionDomain.vehicleType.getName());
    }

    @Override
    public int getItemCount() {
        return availableSubscriptions.size();
    }


    public class AvailableSubscriptionHolder extends RecyclerView.ViewHolder {
        TextView description, validity, amount, area, name, vehicleType, membershipNote;
        RelativeLayout vehicleLay, membershipNoteLay;
        Button subscribe;
        TextView areaLabel;

        private AvailableSubscriptionHolder(View view) {
            super(view);
            name = view.findViewById(R.id.subcription_name);
            description = view.findViewById(R.id.subscription_description);
            validity = view.findViewById(R.id.subscription_validity);
            amount = view.findViewById(R.id.subscrition_rate);
            area = view.findViewById(R.id.subscription_area);
            areaLabel = view.findViewById(R.id.areaLabel);
            subscribe = view.findViewById(R.id.subscribe_pay);
            vehicleType = view.findViewById(R.id.vehicle_type);
            vehicleLay = view.findViewById(R.id.vehicle_lay);
            membershipNote = view.findViewById(R.id.membership_note);
            membershipNoteLay = view.findViewById(R.id.e_scooter_membership_note);
            // The entry is looked up when the button is tapped, using getAdapterPosition rather
            // than the bind position, so the payment follows the row even after items have moved.
            subscribe.setOnClickListener(v -> {
                SubscriptionDomain subscriptionDomain = availableSubscriptions.get(getAdapterPosition());
                availableSubscriptionFragment.initiatePayment(subscriptionDomain.getId(), "Subscription", subscriptionDomain.getName(), subscriptionDomain.getAmount());
            });
        }
    }


    /**
     * Declares a payment entry point and a wallet action; the holder here calls initiatePayment on
     * the fragment field directly.
     */
    public interface paymentCallBack {
        void initiatePayment(long id, String type, String name, Double amount);

        void showWallet();
    }

}
