/*
 * Shows a dialog with the e-scooter battery percentage, a matching battery icon and the remaining
 * travel range. The nested Builder collects both values as strings. build() inflates the layout,
 * fills the views, wires the close icon and shows the dialog at once, then returns an empty
 * BatteryLevelDialog that holds no reference to the dialog.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;

public class BatteryLevelDialog {

    public static class Builder {

        ImageView eScooterBatteryIconView;
        ImageView closeIcon;
        TextView eScooterBatteryPercentageView, eScooterTravelRangeView;
        RideActivity rideActivity;
        /**
         * Both values should be set before build(), and the percentage must parse as an int.
         */
        String eScooterBatteryPercentage, eScooterTravelRange;

        public Builder(RideActivity rideActivity) {
            this.rideActivity = rideActivity;
        }

        public Builder setElectricScooterBatteryPercentage(String eScooterBatteryPercentage) {
            this.eScooterBatteryPercentage = eScooterBatteryPercentage;
            return this;
        }

        public Builder setElectricScooterTravelRange(String eScooterTravelRange){
            this.eScooterTravelRange=eScooterTravelRange;
            return this;
        }

        public BatteryLevelDialog build() {
            final Dialog dialog = new Dialog(rideActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A back press can also close the dialog, besides the close icon.
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_battery_level);

            closeIcon = dialog.findViewById(R.id.close);

            eScooterBatteryPercentageView=dialog.findViewById(R.id.escooter_battery_percentage);
            eScooterTravelRangeView=dialog.findViewById(R.id.escooter_travel_range);
            eScooterBatteryIconView = dialog.findViewById(R.id.battery_icon);

            // Integer.parseInt throws NumberFormatException when the percentage is null or not a
            // whole number such as "72.5", before the dialog is shown.
            setEScooterBatteryIconView(Integer.parseInt(eScooterBatteryPercentage));
            eScooterBatteryPercentageView.setText(eScooterBatteryPercentage+"%");
            // The range is shown as given with "KM" appended, so "12" becomes "12KM".
            eScooterTravelRangeView.setText(eScooterTravelRange+"KM");

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
            return new BatteryLevelDialog();
        }

        /**
         * Thresholds from the top: 90 and above shows full, 65 to 89 shows three quarters, 40 to
         * 64 shows half, 15 to 39 shows a quarter, and anything lower, negatives included, shows
         * empty. For example, 72 gives battery_75, and values over 100 still get the full icon.
         */
        private void setEScooterBatteryIconView(int eScooterBatteryPercentage) {
            if (eScooterBatteryPercentage >= 90) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_100);
            } else if (eScooterBatteryPercentage < 90 && eScooterBatteryPercentage >= 65) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_75);
            } else if (eScooterBatteryPercentage < 65 && eScooterBatteryPercentage >= 40) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_50);
            } else if (eScooterBatteryPercentage < 40 && eScooterBatteryPercentage >= 15) {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_25);
            } else {
                eScooterBatteryIconView.setImageResource(R.drawable.battery_0);
            }
        }
    }

}
