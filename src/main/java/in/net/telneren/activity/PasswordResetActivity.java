/*
 * Collects a new password twice, checks both entries locally, and only then passes the new
 * password and the user name from the launching intent to the shared UserService, showing a loader
 * while the request runs. The activity registers itself with that service in onCreate. showLogin
 * and showError are public so results can be reported back to this screen. A toggle switches the
 * new-password field between masked and plain text. Leaving by the back press or the navigation
 * button opens LoginActivity.
 */
package in.net.telneren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class PasswordResetActivity extends AppCompatActivity {

    private String newPassword;
    private String confirmPassword;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private ImageView showPassword;
    private boolean isShowPassword = false;
    RelativeLayout navigationBack;
    Button savePasswordField;
    UserService userService;
    String userName;
    CustomLoaderDialog loadingView;
    RelativeLayout showPasswordLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);

        // This is null if the launching intent has no such extra, and it is passed on unchanged to
        // resetUserPassword.
        userName = getIntent().getStringExtra("EXTRA_USER_NAME");
        newPasswordField = findViewById(R.id.reset_newPassword);
        confirmPasswordField = findViewById(R.id.reset_confirmPassword);
        savePasswordField = findViewById(R.id.reset_savePassword);
        navigationBack = findViewById(R.id.navigation_back);
        showPassword = findViewById(R.id.show_password);
        showPasswordLay=findViewById(R.id.show_password_lay);

        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);
        savePasswordField.setOnClickListener(v -> {
            // Trimming means input made only of spaces counts as empty and is reported as
            // required.
            newPassword = newPasswordField.getText().toString().trim();
            confirmPassword = confirmPasswordField.getText().toString().trim();
            // Both checks run on every tap with no short-circuit, so each field shows its own
            // error. When both fail, the new-password field is checked last and so ends up holding
            // focus.
            boolean inputValid = true;
            if(!validateConfirmPassword(confirmPassword, newPassword, confirmPasswordField))
            {
                inputValid = false;
            }
            if(!validateNewPassword(newPassword, newPasswordField)) {

                inputValid = false;

            }
            if(!inputValid) return;
            loadingView.show();
            userService.resetUserPassword(newPassword,userName, loadingView);
        });
        navigationBack.setOnClickListener(v -> {
            this.onBackPressed();
        });
        showPasswordLay.setOnClickListener(view -> showOrHidePassword());
    }

    /**
     * Rejects empty input and anything over 50 characters, setting the error on the given field
     * and focusing it; for example, a 51-character entry gets the maximum-length error.
     */
    private boolean validateNewPassword(String newPassword, EditText newPasswordField) {
        if (newPassword.length() == 0) {
            newPasswordField.setError("New Password is required"); newPasswordField.requestFocus(); return false;
        }else if(newPassword.length()>50) {
            newPasswordField.setError("Maximum 50 characters allowed"); newPasswordField.requestFocus(); return false;
        } else
            return true;
    }
    /**
     * The checks run in order: empty, then mismatch with the new password, then length. A
     * mismatching 60-character entry reports the mismatch, while a matching 60-character pair gets
     * the length error here as well as on the new-password field.
     */
    private boolean validateConfirmPassword(String confirmPassword, String newPassword, EditText confirmPasswordField) {
        if (confirmPassword.length() == 0) {
            confirmPasswordField.setError("Confirm New Password is required"); confirmPasswordField.requestFocus(); return false;
        }else if(!confirmPassword.equals(newPassword)){
            confirmPasswordField.setError("New Password and Confirm New Password do not match"); confirmPasswordField.requestFocus(); return false;
        }else if(confirmPassword.length()>50){
            confirmPasswordField.setError("Maximum 50 charecters allowed"); confirmPasswordField.requestFocus(); return false;
        }
        return true;
    }
    public void showLogin()
    {
        showToastMessage("Password updated successfully");
        startActivity(new Intent(this, LoginActivity.class));
    }
    public void showError(String message)
    {
        showToastMessage(message);
    }

    /**
     * Only the new-password field changes; the confirm field keeps its type. Changing the input
     * type can move the cursor, so setSelection puts it back at the end of the text, and the icon
     * tint follows the state.
     */
    public void showOrHidePassword() {
        if(!isShowPassword) {
            showPassword.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            isShowPassword = true;
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            newPasswordField.setSelection(newPasswordField.length());
        } else {
            showPassword.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.midDark));
            isShowPassword=false;
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordField.setSelection(newPasswordField.length());
        }
        // Switching the input type can change the field's font, so the app font is set again after
        // either branch.
        newPasswordField.setTypeface(ResourcesCompat.getFont(this, R.font.opensans_regular));
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.
        if(loadingView != null && loadingView.isShowing()) loadingView.dismiss();
        super.onDestroy();
    }
    public void showToastMessage(String message){
        TelnerenToast.showShort(this, message);
    }

    @Override
    public void onBackPressed() {
        // The login screen is started first, then super finishes this screen, so it is replaced by
        // login.
        startActivity(new Intent(this, LoginActivity.class));
        super.onBackPressed();
    }
}
