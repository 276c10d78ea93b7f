/*
 * Builds and shows a non-cancellable status dialog for a bike or electric scooter, hosted by a
 * fragment's activity, with an unlock and a cancel button. The Builder stores text, flags and the
 * image key through chained setters; build inflates the layout, picks the vehicle icon, the colour
 * scheme and the shield icons from those values, shows battery details only for a scooter with a
 * travel range, and wires the buttons. The unlock button calls the optional UnlockListener before
 * dismissing; cancel only dismisses.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.net.telneren.activity.R;

public class SanitizationStatusDialog {
    public static class Builder {
        private Fragment fragment;
        /**
         * View references are filled by build from the inflated layout and belong to the most
         * recent dialog built.
         */
        RelativeLayout sanitized_bike_lay;
        ImageView shieldIcon;
        ImageView shieldSmallIcon;
        ImageView sanitizedBikeIcon;
        LinearLayout eScooterBatteryDetailsLay;
        TextView eScooterBatteryPercentageView, eScooterTravelRangeView;
        ImageView eScooterBatteryIconView;

        TextView descriptionView;
        TextView timeSinceView;
        Button unlock;
        Button cancel;


        /**
         * Values copied into the views by build; setters must be called before build to have any
         * effect.
         */
        String description;
        String timeSince;

        String eScooterBatteryPercentage;
        String eScooterTravelRange;

        boolean maintained;
        /**
         * Compared with the literal "serviced" in build, so it must be non-null by then.
         */
        String imageSrc;
        boolean electricScooter;


        private UnlockListener unlockListener;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setDescription(String description) {

            this.description = description;
            return this;
        }

        public Builder setTimeSince(String timeSince) {

            this.timeSince = timeSince;
            return this;
        }

        public Builder setMaintained(boolean maintained) {
            this.maintained = maintained;
            return this;
        }

        public Builder setImageSrc(String imageSrc) {
            this.imageSrc = imageSrc;
            return this;
        }

        //set the listener
        public Builder OnUnlockClicked(UnlockListener unlockListener) {

            this.unlockListener = unlockListener;
            return this;
        }

        public Builder setElectricScooter(boolean electricScooter) {
            this.electricScooter = electricScooter;
            return this;
        }

        public Builder setElectricScooterBatteryPercentage(String eScooterBatteryPercentage) {
            this.eScooterBatteryPercentage = eScooterBatteryPercentage;
            return this;
        }

        public Builder setElectricScooterTravelRange(String eScooterTravelRange) {
            this.eScooterTravelRange = eScooterTravelRange;
            return this;
        }


        public SanitizationStatusDialog build() {

            // The fragment must be attached to an activity when build runs, since that activity is
            // the dialog's context.
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.view_sanitization_status);
            sanitized_bike_lay = dialog.findViewById(R.id.sanitization_bike_lay);
            shieldIcon = dialog.findViewById(R.id.shield_icon);
            shieldSmallIcon = dialog.findViewById(R.id.shield_small_icon);
            sanitizedBikeIcon = dialog.findViewById(R.id.sanitized_bike_icon);

            descriptionView = dialog.findViewById(R.id.description);
            timeSinceView = dialog.findViewById(R.id.time_since);
            unlock = dialog.findViewById(R.id.clean_check_unlock);
            cancel = dialog.findViewById(R.id.cancel_unlock);
            eScooterBatteryDetailsLay = dialog.findViewById(R.id.escooter_battery_detaials_lay);
            eScooterBatteryPercentageView = dialog.findViewById(R.id.escooter_battery_percentage);
            eScooterTravelRangeView = dialog.findViewById(R.id.escooter_travel_range);
            eScooterBatteryIconView = dialog.findViewById(R.id.battery_icon);

            descriptionView.setText(description);
            timeSinceView.setText(timeSince);

            // Any value other than "serviced" selects the sanitizing icon; electricScooter picks
            // the scooter or bike variant in both branches.
            if (imageSrc.equals("serviced")) {
                sanitizedBikeIcon.setImageResource(electricScooter ? R.drawable.ic_scooter_service : R.drawable.ic_bike_service);
            } else {
                sanitizedBikeIcon.setImageResource(electricScooter ? R.drawable.sanitizing_e_bike_icon : R.drawable.sanitizing_bike_icon);
            }

            // maintained switches the background circle, shows or hides both shield icons, and
            // sets the description text colour.
            if (maintained) {
                sanitized_bike_lay.setBackgroundResource(R.drawable.green_circle_bg);
                shieldIcon.setVisibility(View.VISIBLE);
                shieldSmallIcon.setVisibility(View.VISIBLE);
                descriptionView.setTextColor(Color.parseColor("#3CCE43"));
            } else {
                sanitized_bike_lay.setBackgroundResource(R.drawable.orange_circle_bg);
                shieldIcon.setVisibility(View.GONE);
                shieldSmallIcon.setVisibility(View.GONE);
                descriptionView.setTextColor(Color.parseColor("#FF8000"));
            }

            // Battery details depend on the travel range being set, not on the percentage; once
            // shown, eScooterBatteryPercentage must be a decimal integer string or parseInt throws
            // NumberFormatException, e.g. "72" shows "72%" and a range of "18" shows "18KM".
            if (electricScooter && eScooterTravelRange != null) {
                eScooterBatteryDetailsLay.setVisibility(View.VISIBLE);
                setEScooterBatteryIconView(Integer.parseInt(eScooterBatteryPercentage));
                eScooterBatteryPercentageView.setText(eScooterBatteryPercentage + "%");
                eScooterTravelRangeView.setText(eScooterTravelRange + "KM");
            } else {
                eScooterBatteryDetailsLay.setVisibility(View.GONE);
            }

            unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it can still act while the dialog is
                    // showing.
                    if (unlockListener != null)
                        unlockListener.onUnlock();
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is shown here, and the returned SanitizationStatusDialog holds no
            // reference to it, so callers can't dismiss it through the result.
            dialog.show();
            return new SanitizationStatusDialog();
        }

        /**
         * Maps a percentage to one of five battery icons by descending thresholds of 90, 65, 40
         * and 15: 95 gives battery_100, 72 gives battery_75, 40 gives battery_50, 15 gives
         * battery_25 and 14 gives battery_0. Any value below 15, including negatives, gives
         * battery_0, and values above 100 still give battery_100.
         */
        public void setEScooterBatteryIconView(int batteryPercentage) {
            if (batteryPercentage >= 90) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_100);
            } else if (batteryPercentage < 90 && batteryPercentage >= 65) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_75);
            } else if (batteryPercentage < 65 && batteryPercentage >= 40) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_50);
            } else if (batteryPercentage < 40 && batteryPercentage >= 15) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_25);
            } else {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_0);
            }
        }
    }
}
