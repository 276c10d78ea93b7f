/*
 * Shows a dialog where the user picks Male or Female. It preselects the value stored under
 * "userGender" in the "in.net.telneren" shared preferences. On OK, a choice that differs from the
 * stored one goes to UserService.updateUserGender, with this fragment as the callback. The service
 * answers through onGenderSet, which passes the gender to the host's GenderSelectListener and
 * closes the dialog, or through onGenderFail, which shows the message and closes. The hosting
 * context must implement GenderSelectListener, or onAttach throws.
 */
package in.net.telneren.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class GenderSelectFragment extends DialogFragment implements UserService.GenderSelectionCallBack {

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private RelativeLayout ok;
    private RelativeLayout cancel;

    private ImageView maleIcon;
    private ImageView femaleIcon;

    private ImageView boyChecked;
    private ImageView girlChecked;

    /**
     * Stays null until a stored value matches or an icon is tapped; the OK handler treats null as
     * "nothing selected".
     */
    private String checkedGender;

    private CustomLoaderDialog loadingView;

    public interface GenderSelectListener {
        void selectedGender(String value);
    }

    GenderSelectListener mListener;

    public static GenderSelectFragment newInstance() {
        GenderSelectFragment genderSelectFragment = new GenderSelectFragment();

        genderSelectFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return genderSelectFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_select_gender, container);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Outside touches are ignored and the key listener below swallows Back, so the dialog
        // closes only through OK, Cancel or a service callback.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnShowListener(dialog -> {

        });

        loadingView = new CustomLoaderDialog(getContext());

        // Consume the back key so the dialog can only be closed through its buttons
        getDialog().setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        sp = getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        editor = sp.edit();

        ok              = view.findViewById(R.id.ok_gender_dialog);
        cancel          = view.findViewById(R.id.close_gender_dialog);

        maleIcon        = view.findViewById(R.id.male);
        femaleIcon      = view.findViewById(R.id.female);

        boyChecked      = view.findViewById(R.id.boy_checked);
        girlChecked     = view.findViewById(R.id.girl_checked);

        // Only an exact "Male" or "Female" preselects a mark; any other stored value, including
        // the "" default, leaves checkedGender null.
        if (sp.getString("userGender", "").equals("Male")){
            boyChecked.setVisibility(View.VISIBLE);
            checkedGender = "Male";
        }

        if (sp.getString("userGender", "").equals("Female")){
            girlChecked.setVisibility(View.VISIBLE);
            checkedGender = "Female";
        }

        // Each icon shows its own mark and hides the other, so at most one mark is visible after
        // any tap.
        femaleIcon.setOnClickListener(v -> {

            girlChecked.setVisibility(View.VISIBLE);
            boyChecked.setVisibility(View.INVISIBLE);
            checkedGender = "Female";

        });

        maleIcon.setOnClickListener(v -> {

            boyChecked.setVisibility(View.VISIBLE);
            girlChecked.setVisibility(View.INVISIBLE);
            checkedGender = "Male";

        });

        // The loader is shown first. Each branch that does not wait on the service dismisses it,
        // while the update branch leaves it for onGenderSet or onGenderFail to dismiss.
        ok.setOnClickListener(v -> {
            loadingView.show();

            if (checkedGender != null) {

                // Resending the stored value is skipped: the dialog just closes with "Gender Not
                // Changed".
                if (!(sp.getString("userGender", "").equals(checkedGender))){
                    new UserService().updateUserGender(checkedGender, this);
                    showToastMessage("Gender Updated");
                } else {
                    loadingView.dismiss();
                    showToastMessage("Gender Not Changed");
                    getDialog().dismiss();
                }

            } else {

                showToastMessage("Please select Gender");
                loadingView.dismiss();
            }

        });

        // With no stored gender the Cancel button is hidden, so a first-time user must choose one
        // and press OK.
        if (sp.getString("userGender", "").equals("") || sp.getString("userGender", "") == null){
            cancel.setVisibility(View.GONE);
        }

        cancel.setOnClickListener(v -> {
            showToastMessage("Cancel");
            getDialog().dismiss();
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is cast once here; a host that does not implement the listener fails at
            // attach time instead of later in onGenderSet.
            mListener = (GenderSelectListener) context;
        }catch (ClassCastException ce){
            throw new ClassCastException(context.toString()+" must implement Listener");
        }
    }

    @Override
    public void onGenderSet(@NonNull String gender) {
        // The chosen gender goes to the host before the loader and dialog are closed; the dialog
        // is dismissed only if it is still showing.
        mListener.selectedGender(gender);
        loadingView.dismiss();
        if (getDialog() != null && getDialog().isShowing()){
            getDialog().dismiss();
        }
    }

    @Override
    public void onGenderFail(String message) {
        // Once the fragment is detached there is no screen left for the toast or the dialog.
        if (getActivity() != null) {
            showToastMessage(message);
        }
        // The loader and dialog are closed on failure too, so the user is never left behind a
        // spinner.
        loadingView.dismiss();
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }

}
