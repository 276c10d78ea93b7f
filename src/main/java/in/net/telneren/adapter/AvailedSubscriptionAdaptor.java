/*
 * Binds the user's held subscriptions to RecyclerView rows inflated from
 * view_availed_subscription. Each row shows the name, description, vehicle type, the expiry date
 * from the nested user-subscription record, an optional membership note and, when enabled, the
 * area. Each row's unsubscribe button opens a non-cancellable DialogBox asking whether to end the
 * membership. Only the Yes action reaches the fragment: it calls deleteSubscription with the id of
 * the entry at the row's current position. The button is hidden for entries whose user
 * subscription reports isAvailed.
 */
package in.net.telneren.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.DialogBox;
import in.net.telneren.activity.R;
import in.net.telneren.domain.SubscriptionDomain;
import in.net.telneren.domain.UserSubscriptionDomain;
import in.net.telneren.fragment.AvailedSubscriptionFragment;

import java.util.List;

public class AvailedSubscriptionAdaptor extends RecyclerView.Adapter<AvailedSubscriptionAdaptor.AvailedSubscriptionHolder> {

    private Context context;
    /**
     * Held by reference; bind, count and the confirm action all index into it, so any change to it
     * needs the matching notify call before the next layout.
     */
    private List<SubscriptionDomain> availedSubscriptions;
    private boolean showArea;
    AvailedSubscriptionFragment availedSubscriptionFragment;

    public AvailedSubscriptionAdaptor(AvailedSubscriptionFragment availedSubscriptionFragment, Context context, List<SubscriptionDomain> availedSubscriptions, boolean showArea) {
        this.context = context;
        this.availedSubscriptions = availedSubscriptions;
        this.showArea = showArea;
        this.availedSubscriptionFragment = availedSubscriptionFragment;
    }

    @NonNull
    @Override
    public AvailedSubscriptionAdaptor.AvailedSubscriptionHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_availed_subscription, viewGroup, false);
        return new AvailedSubscriptionAdaptor.AvailedSubscriptionHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AvailedSubscriptionAdaptor.AvailedSubscriptionHolder availedSubscriptionHolder, int position) {
        SubscriptionDomain subscriptionDomain = availedSubscriptions.get(position);
        // This record is dereferenced for the expiry and for the isAvailed check without a null
        // test, so every entry in this list must carry one.
        UserSubscriptionDomain userSubscriptionDomain = subscriptionDomain.getUserSubscription();
        // This text is replaced later in the same method by the plain description, so the duration
        // string is not what the row finally shows.
        availedSubscriptionHolder.description.setText(subscriptionDomain.getDuration() + " minutes/Ride");
        availedSubscriptionHolder.expiry.setText(userSubscriptionDomain.getExpiryDt());

        // Shows the area name for private areas and "Rest of" plus the name otherwise; showArea is
        // assigned only in the constructor, so hidden area views never have to be made visible
        // again.
        if (showArea) {
            if (subscriptionDomain.getArea().getPrivateArea()) {
                availedSubscriptionHolder.area.setText(subscriptionDomain.getArea().getAreaName());
            } else {
                availedSubscriptionHolder.area.setText("Rest of " + subscriptionDomain.getArea().getAreaName());
            }
        } else {
            availedSubscriptionHolder.area.setVisibility(View.GONE);
            availedSubscriptionHolder.areaLabel.setVisibility(View.GONE);
        }

        // electric vehicle types (3 and 4) use the green background
        if (subscriptionDomain.vehicleType.getId() == 3L || subscriptionDomain.vehicleType.getId() == 4L) {
            availedSubscriptionHolder.vehicleLay.setBackgroundResource(R.drawable.bottom_right_curved_green);
        } else {
            availedSubscriptionHolder.vehicleLay.setBackgroundResource(R.drawable.bottom_right_curved);
        }
        if (subscriptionDomain.getMembershipNote() != null) {
            availedSubscriptionHolder.membershipNoteLay.setVisibility(View.VISIBLE);
            availedSubscriptionHolder.membershipNote.setText(subscriptionDomain.getMembershipNote());
        } else {
            availedSubscriptionHolder.membershipNoteLay.setVisibility(View.GONE);
        }
        availedSubscriptionHolder.name.setText(subscriptionDomain.getName());
        availedSubscriptionHolder.vehicleType.setText(subscriptionDomain.vehicleType.getName());
        availedSubscriptionHolder.description.setText(subscriptionDomain.getDescription());

        // Setting visibility in both branches keeps recycled rows correct: a row reused from an
        // availed entry would otherwise keep the button hidden.
        if (userSubscriptionDomain.isAvailed())
            availedSubscriptionHolder.unSubscribe.setVisibility(View.GONE);
        else
            availedSubscriptionHolder.unSubscribe.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return availedSubscriptions.size();
    }


    public class AvailedSubscriptionHolder extends RecyclerView.ViewHolder {
        TextView description, expiry, area, name, vehicleType, membershipNote;
        RelativeLayout vehicleLay, membershipNoteLay;
        Button unSubscribe;
        TextView areaLabel;

        public AvailedSubscriptionHolder(View view) {
            super(view);
            name = view.findViewById(R.id.subcription_name);
            description = view.findViewById(R.id.subscription_description);
            expiry = view.findViewById(R.id.subscription_expiry);
            area = view.findViewById(R.id.subscription_area);
            areaLabel = view.findViewById(R.id.areaLabel);
            unSubscribe = view.findViewById(R.id.unsubscribe);
            vehicleType = view.findViewById(R.id.vehicle_type);
            vehicleLay = view.findViewById(R.id.vehicle_lay);
            membershipNote = view.findViewById(R.id.membership_note);
            membershipNoteLay = view.findViewById(R.id.e_scooter_membership_note);
            unSubscribe.setOnClickListener(v -> {
                // The context is cast to Activity here, so the adapter must be built with an
                // Activity context or the tap throws ClassCastException. No handler is set for No,
                // so declining leaves the subscription untouched.
                new DialogBox.Builder((Activity) context)
                        .setTitle("Info").setMessage("Do you want to end your membership?")
                        .setPositiveBtnBackground("#FF8000")
                        .setPositiveBtnText("Yes")
                        .setNegativeBtnText("No")
                        .isCancellable(false)
                        .OnPositiveClicked(() -> {
                            // The position is read when Yes is tapped, not when the button was
                            // pressed, so it reflects any list change made while the dialog was
                            // open.
                            SubscriptionDomain subscriptionDomain = availedSubscriptions.get(getAdapterPosition());
                            availedSubscriptionFragment.deleteSubscription(subscriptionDomain.getId());
                        }).build();


            });
        }

    }

    public interface deleteSubscriptionCallBack {
        void deleteSubscription(long id);
    }

}
