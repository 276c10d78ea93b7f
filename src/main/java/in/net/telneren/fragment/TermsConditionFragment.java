/*
 * Shows a modal terms-and-conditions dialog that back presses and outside taps cannot close. A
 * link opens TermsActivity with the full text. The Accept button stores acceptance and closes the
 * dialog only when the checkbox is ticked.
 */
package in.net.telneren.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.R;
import in.net.telneren.activity.TermsActivity;
import in.net.telneren.utils.TelnerenToast;

/**
 * Dialog asking the user to accept the terms and conditions. Accepting stores the "Terms" preference,
 * which MapsActivity.showTermsDialog reads to skip the dialog from then on.
 */
public class TermsConditionFragment extends DialogFragment {

    /**
     * Callers show the returned instance through a FragmentManager; the style set here gives an
     * untitled dialog themed by FragDialog.
     */
    public static TermsConditionFragment newInstance() {
        TermsConditionFragment termsConditionFragment = new TermsConditionFragment();

        termsConditionFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return termsConditionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The transparent window background lets the layout draw its own shape in place of the
        // default dialog frame. requestFeature must be called before the dialog gets its content,
        // which is why it runs here and not after inflation.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_terms, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The terms must be accepted: the dialog closes only through Accept.
        setCancelable(false);

        TextView viewTerms = view.findViewById(R.id.viewTerms);
        CheckBox acceptTerms = view.findViewById(R.id.acceptTerms);
        Button accept = view.findViewById(R.id.accept);

        // The full terms open as a separate screen while this dialog stays in place, so the user
        // returns to it and still has to accept.
        viewTerms.setOnClickListener(v -> startActivity(new Intent(getActivity(), TermsActivity.class)));

        accept.setOnClickListener(v -> {
            // An unticked box only shows a toast; nothing is stored and the dialog stays open.
            if (acceptTerms.isChecked()) {
                // apply() writes asynchronously, so the value is readable at once but may reach
                // disk after the dialog is gone.
                getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE)
                        .edit().putString("Terms", "accepted").apply();
                dismiss();
            } else {
                TelnerenToast.showShort(getActivity(), "Please accept the terms and conditions");
            }
        });
    }
}
