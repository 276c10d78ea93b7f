/*
 * Shows a modal dialog with unlock and cancel buttons, created from the activity of a given
 * fragment. The Builder holds an optional UnlockListener. build() inflates the layout, wires both
 * buttons and shows the dialog at once, so the listener must be set before build() is called.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.net.telneren.activity.R;

public class ShowEbicycleBatteryInformation {

    public static class Builder {
        private UnlockListener unlockListener;
        TextView descriptionView;
        Button unlock, cancel;
        private Fragment fragment;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Chainable. The listener is read only when the unlock button is clicked, so leaving it
         * null makes unlock just dismiss the dialog.
         */
        public Builder OnUnlockClicked(final UnlockListener listener) {
            this.unlockListener = listener;
            return this;
        }

        public ShowEbicycleBatteryInformation build() {
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches do not close the dialog, so only the two buttons
            // can dismiss it.
            dialog.setCancelable(false);

            dialog.setContentView(R.layout.activity_show_ebicycle_battery_information);


            descriptionView = dialog.findViewById(R.id.description);

            unlock = dialog.findViewById(R.id.clean_check_unlock);
            cancel = dialog.findViewById(R.id.cancel_unlock);

            unlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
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

            // The dialog is already visible at this point, and the returned object carries no
            // state.
            return new ShowEbicycleBatteryInformation();
        }
    }
}
