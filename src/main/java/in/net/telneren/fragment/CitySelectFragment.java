/*
 * A dialog that loads the operational cities, lets the user pick one and saves the choice on the
 * server before telling the host activity. When the view is created, it reads the stored city from
 * shared preferences, shows the loader and asks LocationService for the cities; showCities then
 * fills the spinner. OK sends the picked name through UserService.userCityMap. On onCitySet the
 * host gets the name and whether it changed, and the dialog closes. Both error callbacks hide the
 * loader, show a toast and leave the dialog open.
 */
package in.net.telneren.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.R;
import in.net.telneren.domain.CityDomain;
import in.net.telneren.domain.LocationDomain;
import in.net.telneren.services.LocationService;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for choosing the user's city from the operational cities the server lists. The host
 * activity must implement CitySelectListener, and onAttach enforces this. The fragment itself
 * receives the LocationService and UserService result callbacks.
 */
public class CitySelectFragment extends DialogFragment implements LocationService.LocationServiceCallback, UserService.citySelectCallback {

    private SharedPreferences sp;

    private Spinner citySpinner;
    private Button ok;

    /**
     * The names are kept in spinner order, so a spinner position indexes straight into this list.
     * The list is final and showCities refills it in place.
     */
    private final List<String> cityNames = new ArrayList<>();

    /**
     * The stored city when the dialog opened, or "" if none.
     */
    private String previousCity;
    /**
     * The name sent with the last OK tap. onCitySet reports this value, not the current spinner
     * choice.
     */
    private String checkedCity;

    private CustomLoaderDialog loadingView;

    public interface CitySelectListener {
        void selectedCity(String city, boolean cityChanged);
    }

    /**
     * Set in onAttach to the host activity. onCitySet relies on it.
     */
    CitySelectListener mListener;

    public static CitySelectFragment newInstance() {
        CitySelectFragment citySelectFragment = new CitySelectFragment();

        // The style is set on the new instance before its dialog is built.
        citySelectFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return citySelectFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The background is cleared so the layout's own shape shows. The no-title feature is
        // requested before any content is added, as a window requires. The guard skips both steps
        // when there is no dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_select_city, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored city is read from the app's private preferences under "userCity". This dialog
        // only reads it and never writes the new choice.
        sp = getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        previousCity = sp.getString("userCity", "");

        // A user without a city must pick one: the dialog can then only be closed through OK.
        setCancelable(!previousCity.equals(""));
        // Taps outside never close the dialog, even when it is cancelable.
        getDialog().setCanceledOnTouchOutside(false);

        loadingView = new CustomLoaderDialog(getContext());

        citySpinner = view.findViewById(R.id.city);
        ok          = view.findViewById(R.id.okLocation);

        ok.setOnClickListener(v -> {
            // Until the cities arrive, or when the server lists none, the spinner is empty and its
            // position is -1. Without this check, the get below would throw.
            if (cityNames.isEmpty()) {
                showToastMessage("Please select your city");
                return;
            }
            loadingView.show();
            // Stored in the field before the request so that onCitySet can report it.
            checkedCity = cityNames.get(citySpinner.getSelectedItemPosition());
            LocationDomain locationDomain = new LocationDomain();
            locationDomain.setCityName(checkedCity);
            UserService.getInstance().userCityMap(locationDomain, this);
        });

        // The loader is shown before the request, and showCities or showError hides it.
        loadingView.show();
        new LocationService(this).getCitiesOperational();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for a host that does not implement the interface. The rethrow keeps
            // the exception type and names the context.
            mListener = (CitySelectListener) context;
        } catch (ClassCastException ce) {
            throw new ClassCastException(context.toString() + " must implement Listener");
        }
    }

    @Override
    public void showCities(List<CityDomain> cities) {
        loadingView.dismiss();
        cityNames.clear();
        for (CityDomain city : cities) {
            cityNames.add(city.getCityName());
        }
        // requireActivity throws if the dialog is no longer attached when the answer arrives.
        citySpinner.setAdapter(new ArrayAdapter<>(requireActivity(), R.layout.view_spinner, cityNames));
        // The stored city is preselected when the server still lists it.
        if (cityNames.contains(previousCity)) {
            // For example, if the stored city sits at index 2, row 2 is selected. Otherwise the
            // spinner stays on its first row.
            citySpinner.setSelection(cityNames.indexOf(previousCity));
        }
    }

    @Override
    public void showError(String info) {
        loadingView.dismiss();
        showToastMessage(info);
    }

    @Override
    public void onCitySet() {
        loadingView.dismiss();
        // cityChanged is true when the picked name differs from the one stored when the dialog
        // opened. For example, stored A and picked B gives true, while picking A again gives
        // false.
        mListener.selectedCity(checkedCity, !checkedCity.equals(previousCity));
        // Dismissed only after the listener runs, so the host receives the choice while the dialog
        // is still attached.
        dismiss();
    }

    @Override
    public void onCityFail(String message) {
        loadingView.dismiss();
        // The dialog stays open so the user can pick again and press OK.
        showToastMessage(message);
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
