/*
 * Shows a non-cancelable dialog for unlocking an e-scooter, optionally with its battery
 * percentage, a matching battery icon and its travel range. The Builder's setters store the two
 * strings and the unlock listener. build() then inflates the layout, fills or hides the battery
 * section, wires both buttons and shows the dialog immediately, so every setter must run before
 * build().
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

public class ShowEscooterBatteryLevel {
    public static class Builder {
        private UnlockListener unlockListener;
        TextView descriptionView, eScooterBatteryPercentageView, eScooterTravelRangeView;
        Button unlock, cancel;
        private Fragment fragment;
        RelativeLayout sanitized_bike_lay;
        LinearLayout eScooterBatteryDetailsLay;
        ImageView eScooterBatteryIconView;
        /**
         * Both this and the travel range must be non-null for the battery section to appear;
         * leaving either one unset hides it.
         */
        String eScooterBatteryPercentage;
        String eScooterTravelRange;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setElectricScooterBatteryPercentage(String electricScooterBatteryPercentage) {
            this.eScooterBatteryPercentage = electricScooterBatteryPercentage;
            return this;
        }

        public Builder setElectricScooterTravelRange(String ElectricScooterTravelRange) {
            this.eScooterTravelRange = ElectricScooterTravelRange;
            return this;
        }

        public Builder OnUnlockClicked(final UnlockListener listener) {
            this.unlockListener = listener;
            return this;
        }

        public ShowEscooterBatteryLevel build() {
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches are ignored, so only the unlock or cancel button
            // closes the dialog.
            dialog.setCancelable(false);

            dialog.setContentView(R.layout.view_escooter_battery_level);
            sanitized_bike_lay = dialog.findViewById(R.id.sanitization_bike_lay);

            descriptionView = dialog.findViewById(R.id.description);

            unlock = dialog.findViewById(R.id.clean_check_unlock);
            cancel = dialog.findViewById(R.id.cancel_unlock);

            eScooterBatteryDetailsLay = dialog.findViewById(R.id.escooter_battery_detaials_lay);
            eScooterBatteryPercentageView = dialog.findViewById(R.id.escooter_battery_percentage);
            eScooterTravelRangeView = dialog.findViewById(R.id.escooter_travel_range);
            eScooterBatteryIconView = dialog.findViewById(R.id.battery_icon);

            // Battery details are shown only when both percentage and range were supplied
            if (eScooterBatteryPercentage != null && eScooterTravelRange != null) {
                eScooterBatteryDetailsLay.setVisibility(View.VISIBLE);
                // Parsing throws NumberFormatException, before the dialog is shown, for anything
                // other than a plain integer string, such as "72.5".
                setEScooterBatteryIconView(Integer.parseInt(eScooterBatteryPercentage));
                // Example: a percentage of "72" and a range of "30" display "72%" and "30KM", and
                // the icon becomes battery_75.
                eScooterBatteryPercentageView.setText(eScooterBatteryPercentage + "%");
                eScooterTravelRangeView.setText(eScooterTravelRange+"KM");
            }else {
                eScooterBatteryDetailsLay.setVisibility(View.GONE);
            }

            unlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With no listener set, unlock behaves like cancel and only dismisses the
                    // dialog.
                    if (unlockListener != null) {
                        unlockListener.onUnlock();
                    }
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            // The returned instance carries no state; the dialog is already visible.
            return new ShowEscooterBatteryLevel();
        }

        /**
         * Maps a percentage to one of five icons: 90 and up gives battery_100, 65–89 gives
         * battery_75, 40–64 gives battery_50, 15–39 gives battery_25, and anything below 15,
         * including negatives, gives battery_0. Values above 100 also get battery_100. This only
         * works after build() has looked up the icon view; before that the field is null.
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
