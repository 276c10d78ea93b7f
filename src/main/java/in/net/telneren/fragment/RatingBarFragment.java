/*
 * A dialog that sends a whole-star rating through a UserService built with this fragment, then
 * replaces itself with a Play Store prompt. Tapping rate checks that at least one star is set,
 * shows the loader and saves. The service answers with showRateUsOnPlayStore on success or
 * showError on failure, and both hide the loader. The close icon dismisses the dialog without
 * sending anything.
 */
package in.net.telneren.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.BuildConfig;
import in.net.telneren.activity.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

/**
 * Dialog that asks for a star rating of the app. Once the server has saved the rating, it is
 * replaced by an invitation to rate the app on the Play Store.
 */
public class RatingBarFragment extends DialogFragment {

    private RatingBar ratingBar;
    private Button rateButton;
    private ImageView close;

    private CustomLoaderDialog loadingView;

    public static RatingBarFragment newInstance() {
        RatingBarFragment ratingBarFragment = new RatingBarFragment();

        ratingBarFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return ratingBarFragment;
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

        return inflater.inflate(R.layout.fragment_rating_bar, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = new CustomLoaderDialog(getContext());

        ratingBar   = view.findViewById(R.id.ratingBar);
        rateButton  = view.findViewById(R.id.rate_button);
        close       = view.findViewById(R.id.close_rate_bar);

        rateButton.setOnClickListener(v -> {
            // Whole stars only: a half star is rounded down.
            short rating = (short) ratingBar.getRating();
            // For example, 0.5 stars casts to 0 and is refused here, so the smallest value ever
            // sent is 1.
            if (rating <= 0) {
                showToastMessage("Please select a rating");
                return;
            }
            loadingView.show();
            // A new service is made on each tap, bound to this fragment, and it reports back to
            // the two methods below.
            new UserService(this).saveAppRating(rating);
        });

        // Closing here sends nothing, and no prompt follows.
        close.setOnClickListener(v -> dismiss());
    }

    /**
     * Closes the rating dialog and opens the Play Store invitation in its place. "Not now" only
     * closes it.
     */
    public void showRateUsOnPlayStore() {
        loadingView.dismiss();

        // The activity is kept because this fragment is gone by the time a button is tapped.
        Activity activity = getActivity();
        // Built on the activity and not on this fragment, so the prompt outlives the dismiss
        // below.
        Dialog rateUsDialog = new Dialog(activity);
        rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsDialog.setContentView(R.layout.fragment_rateus_on_playstore);
        // The background is cleared so the layout's own shape shows instead of the default frame.
        rateUsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button rateUsButton = rateUsDialog.findViewById(R.id.rateus_playstore_button);
        Button notNowButton = rateUsDialog.findViewById(R.id.notnow_button);

        rateUsButton.setOnClickListener(v -> {
            rateUsDialog.dismiss();
            // Opens the store listing for this build's application id through whatever app handles
            // the link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
        });
        notNowButton.setOnClickListener(v -> rateUsDialog.dismiss());

        // This dialog is dismissed before the prompt is shown, so the two never stack.
        dismiss();
        rateUsDialog.show();
    }

    public void showError(String message) {
        loadingView.dismiss();
        // The rating dialog stays open on failure, so the user can tap rate again.
        showToastMessage(message);
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
