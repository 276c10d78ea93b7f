/*
 * Shows the user's own referral code, lets the user claim another person's code and shares an
 * invite text. onCreate shows a loader and asks ReferralService for the code. The service answers
 * through getUserReferralCode, claimReferralCode or showError, and each of them dismisses the
 * loader. userCode, set by the first callback, goes into the share text, and a claimed state
 * disables the input and the claim button.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.domain.ReferralDomain;
import in.net.telneren.services.ReferralService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class ReferralActivity extends AppCompatActivity implements ReferralService.referralCallbacks {

    RelativeLayout back;
    private TextView userReferralCode, claimNote, referralNote, shareReferralNote;
    private Button claim;
    private String userCode;
    private ReferralService referralService;
    private EditText usedReferralCode;
    Context intentContext;
    CustomLoaderDialog loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        // Passed with the application context to both service calls.
        intentContext = this;

        ImageView share = findViewById(R.id.share);
        back = findViewById(R.id.referral_back);
        userReferralCode = findViewById(R.id.referralCode);
        claim = findViewById(R.id.claim);
        usedReferralCode = findViewById(R.id.referralEditText);
        back.setOnClickListener(view -> {
            onBackPressed();
        });
        referralNote = findViewById(R.id.referral_note);
        claimNote = findViewById(R.id.claim_note);

        shareReferralNote = findViewById(R.id.shareReferralDescription);

        loadingView = new CustomLoaderDialog(this);
        loadingView.show();
        referralService = new ReferralService(this);
        referralService.getReferralCode(getApplicationContext(), intentContext);
        claim.setOnClickListener(v -> {
            // Only an exactly empty field is refused; whitespace is sent as typed. The same loader
            // is shown again for the claim.
            if (!usedReferralCode.getText().toString().equals("")) {
                loadingView.show();
                referralService.claimReferralId(getApplicationContext(), intentContext ,usedReferralCode.getText().toString());
            } else {
                showToastMessage("Please enter the Referral Code.");
            }
        });
        share.setOnClickListener(v -> {
            referralIntent();
        });

        // Keeps the keyboard closed on opening, though the screen holds an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The referral sentence is added only after getUserReferralCode has set userCode, so sharing
     * earlier sends the invite without it. Any exception while starting the chooser is only
     * logged.
     */
    public void referralIntent() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "My application name");
            share.putExtra(Intent.EXTRA_TEXT, "\nHey, check out Telneren, a smart bicycle for your first and last mile commute.\n\nPlay Store link: https://play.google.com/store/apps/details?id=in.net.telneren&hl=en\n\nApp Store link: https://itunes.apple.com/us/app/telneren/id1403926056?ls=1&mt=8\n\n"+ (userCode == null ? "" : "You can get a free ride by using my referral code "+ userCode +". ") +"Hurry Up.. Download now.");
            startActivity(Intent.createChooser(share, "choose one"));
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * If the code was already claimed, the used code is shown and both the input and the button
     * are locked; otherwise the input is enabled. Index 0 of the descriptions array feeds the
     * share note and index 1 the claim note, so the array needs at least two entries.
     */
    @Override
    public void getUserReferralCode(ReferralDomain referralDomain) {
        userCode = referralDomain.getReferralCode();
        userReferralCode.setText(userCode);
        if(referralDomain.getReferralClaimed()) {
            usedReferralCode.setText(referralDomain.getReferralCodeUsed());
            usedReferralCode.setEnabled(false);
            claim.setEnabled(false);
        } else {
            usedReferralCode.setEnabled(true);
        }
        referralNote.setText(referralDomain.getFreeRideNote());
        shareReferralNote.setText(referralDomain.getReferralDescriptions()[0]);
        claimNote.setText(referralDomain.getReferralDescriptions()[1]);
        // Hides the keyboard again after the input may have been enabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        loadingView.dismiss();
    }

    /**
     * A successful claim locks the field to the returned code so no second claim is sent; a failed
     * one leaves it editable for a retry.
     */
    @Override
    public void claimReferralCode(ReferralDomain claimedReferral) {
        loadingView.dismiss();
        if(claimedReferral.getReferralClaimed()) {
            loadingView.dismiss();
            showToastMessage("Claimed Successfully");
            usedReferralCode.setText(claimedReferral.getReferralCodeUsed());
            usedReferralCode.setEnabled(false);
            claim.setEnabled(false);
        } else {
            loadingView.dismiss();
            showToastMessage("Please, try again");
        }
    }

    /**
     * Both requests share one loader, so any failure closes it.
     */
    @Override
    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    /**
     * Closes a loader still showing so the dialog does not outlive the window.
     */
    @Override
    protected void onDestroy() {
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(this,message);
    }
}
