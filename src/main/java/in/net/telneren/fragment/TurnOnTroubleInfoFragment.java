/*
 * Offers two recovery actions for a scooter that did not respond. Each closes this dialog and then
 * hands control back to the ride screen that opened it. The fragment calls that RideActivity
 * directly, so setRideActivityInstance must be called after newInstance and before either button
 * can be pressed.
 */
package in.net.telneren.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;

/**
 * "Trouble turning the e-scooter on or off?" help shown from the ride screen. Turn on scans the
 * scooter again through RideActivity.unlock(); turn off sends the turn-off request.
 */
public class TurnOnTroubleInfoFragment extends DialogFragment {

    /**
     * Set only through setRideActivityInstance; both button handlers call into it.
     */
    private RideActivity rideActivity;

    public static TurnOnTroubleInfoFragment newInstance() {
        TurnOnTroubleInfoFragment turnOnTroubleInfoFragment = new TurnOnTroubleInfoFragment();

        turnOnTroubleInfoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return turnOnTroubleInfoFragment;
    }

    public void setRideActivityInstance(RideActivity rideActivity) {
        this.rideActivity = rideActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Same window setup as the terms dialog: a transparent background, and the title feature
        // requested before the content is inflated.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_turn_on_trouble_info, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dismiss() comes first, so the dialog is already closing when control passes to the
        // activity's scan or turn-off request.
        view.findViewById(R.id.try_turn_on_btn).setOnClickListener(v -> {
            dismiss();
            rideActivity.unlock();
        });

        view.findViewById(R.id.try_turn_off_btn).setOnClickListener(v -> {
            dismiss();
            rideActivity.turnOff();
        });
    }
}
