/*
 * A help dialog whose only button closes it and calls unlock on the RideActivity given through
 * setRideInfo.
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
 * "Having trouble with unlocking?" help shown from the ride screen for bicycles. Its button closes
 * the dialog and lets the rider scan the bicycle again through RideActivity.unlock().
 */
public class RideInfoFragment extends DialogFragment {

    /**
     * Set only through setRideInfo and never from arguments, so the host must call setRideInfo
     * before the button can be tapped.
     */
    private RideActivity rideActivity;

    public static RideInfoFragment newInstance() {
        RideInfoFragment rideInfoFragment = new RideInfoFragment();

        // The style is set on the new instance before its dialog is built.
        rideInfoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return rideInfoFragment;
    }

    public void setRideInfo(RideActivity rideActivity) {
        this.rideActivity = rideActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The background is cleared and the title feature is requested before content is added.
        // Both steps are skipped when there is no dialog window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_rideinfo, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.close_try_unlock).setOnClickListener(v -> {
            // The dismiss is requested before unlock runs, so the help dialog does not stay on top
            // of the rescan.
            dismiss();
            rideActivity.unlock();
        });
    }
}
