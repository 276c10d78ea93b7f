/*
 * A dialog whose trimmed text is sent to UserService.saveFeedBack, with this fragment as the reply
 * target. A blank entry is refused with a toast before any request. Otherwise the loader shows
 * until showError, which hides it, shows the reply as a toast and closes the dialog.
 */
package in.net.telneren.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

/**
 * Dialog that sends the user's written feedback. UserService reports both the thank-you text and
 * any error through showError, so the dialog closes on either.
 */
public class FeedbackFragment extends DialogFragment {

    private EditText feedback;
    private Button feedbackButton;

    private CustomLoaderDialog loadingView;

    /**
     * The style is set on the new instance before its dialog is built.
     */
    public static FeedbackFragment newInstance() {
        FeedbackFragment feedbackFragment = new FeedbackFragment();

        feedbackFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        return feedbackFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The background is cleared so the layout's shape shows, and the title feature is
        // requested before content is added. Both steps are skipped when there is no dialog
        // window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_feedback, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = new CustomLoaderDialog(getContext());

        feedback        = view.findViewById(R.id.feedback);
        feedbackButton  = view.findViewById(R.id.feedback_button);

        feedbackButton.setOnClickListener(v -> {
            // Trimmed, so an entry of only spaces counts as empty and is not sent. The trimmed
            // text is what gets saved.
            String message = feedback.getText().toString().trim();
            if (message.isEmpty()) {
                showToastMessage("Please enter your feedback");
                return;
            }
            // The loader is shown before the request, and showError is the only method that hides
            // it.
            loadingView.show();
            UserService.getInstance().saveFeedBack(message, this);
        });
    }

    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
        // The dialog closes on every reply, so after a failed send the typed text is gone and must
        // be entered again.
        dismiss();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(getActivity(), message);
    }
}
