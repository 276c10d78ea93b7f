/*
 * Lets a logged-in user change their password from three fields and sends the change through the
 * shared UserService. The save button trims the three inputs and runs them through the confirm,
 * new and old validators. Only when all three pass does it show the loader and call
 * updateUserPassword. showLogin, showError and showPasswordError are public hooks for reporting
 * the outcome. The ride flag read at start is carried back to ProfileActivity when the user leaves
 * with Back.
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

import in.net.telneren.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class PasswordChangeActivity extends AppCompatActivity {

    private EditText oldPasswordField, newPasswordField, confirmPasswordField;
    private String oldPassword, newPassword, confirmPassword;
    private UserService userService;
    Button savePasswordField;
    RelativeLayout navigationBack;
    CustomLoaderDialog loadingView;
    private ImageView showPassword;
    RelativeLayout showPasswordLay;
    private boolean isShowPassword = false;
    /**
     * Copied from the launching intent and handed back unchanged on Back; false when the extra is
     * absent.
     */
    Boolean rideExists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editpassword);
        rideExists = getIntent().getBooleanExtra("EXTRA_RIDE_EXISTS",false);
        oldPasswordField = findViewById(R.id.password_oldPassword);
        newPasswordField = findViewById(R.id.password_newPassword);
        confirmPasswordField = findViewById(R.id.password_confirmPassword);
        savePasswordField = findViewById(R.id.password_savePassword);
        navigationBack = findViewById(R.id.navigation_back);
        showPassword = findViewById(R.id.show_password);
        showPasswordLay = findViewById(R.id.show_password_lay);
        userService = UserService.getInstance();
        // Registers this screen with the UserService singleton before any request is made.
        userService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);

        savePasswordField.setOnClickListener(v -> {
            // Trimming means a field of only spaces is treated as empty.
            oldPassword = oldPasswordField.getText().toString().trim();
            newPassword = newPasswordField.getText().toString().trim();
            confirmPassword = confirmPasswordField.getText().toString().trim();
            // The three results are held in separate variables so every validator runs and marks
            // its own field, not just the first that fails; since each one requests focus, the
            // last failure wins, so the old-password field ends up focused if it is invalid.
            Boolean confirmPasswordValid = validateConfirmPassword(confirmPassword,newPassword,confirmPasswordField);
            Boolean newPasswordValid = validateNewPassword(newPassword,oldPassword,newPasswordField);
            Boolean oldPasswordValid = validateOldPassword(oldPassword,oldPasswordField);
            if(oldPasswordValid && newPasswordValid && confirmPasswordValid){
                loadingView.show();
                // The old-password field and the loader dialog are passed along with the request.
                userService.updateUserPassword(oldPassword,newPassword,oldPasswordField,loadingView);
            }
        });
        navigationBack.setOnClickListener(v->{
            onBackPressed();
        });
        showPasswordLay.setOnClickListener(v->{
            showOrHidePassword();
        });

    }

    /**
     * Accepts 1 to 50 characters after trimming; for example 50 passes and 51 is rejected.
     */
    private boolean validateOldPassword(String oldPassword, EditText oldPasswordField) {
        if (oldPassword.length() == 0) {
            oldPasswordField.setError("Old Password is required");
            oldPasswordField.requestFocus();
            return false;
        }
        if(oldPassword.length() > 50){
            oldPasswordField.setError("Maximum 50 charecters allowed");
            oldPasswordField.requestFocus();
            return false;
        }else {
            return true;
        }
    }

    /**
     * Checks run in order empty, same-as-old, then over 50, so only the first problem is shown;
     * for example an empty new password with an empty old one reports "required", not "no
     * changes".
     */
    private boolean validateNewPassword(String newPassword, String oldPassword, EditText newPasswordField) {
        if (newPassword.length() == 0) {
            newPasswordField.setError("New Password is required");
            newPasswordField.requestFocus();
            return false;
        }
        if(oldPassword.equals(newPassword)){
            newPasswordField.setError("No changes made to update");
            newPasswordField.requestFocus();
            return false;
        }
        if(newPassword.length() > 50){
            newPasswordField.setError("Maximum 50 charecters allowed");
            newPasswordField.requestFocus();
            return false;
        }else {
            return true;
        }
    }

    /**
     * Because a mismatch is checked before length, the 50-character error shows only when the
     * confirmation equals a new password that is itself too long.
     */
    private boolean validateConfirmPassword(String confirmPassword, String newPassword, EditText confirmPasswordField) {
        if (confirmPassword.length() == 0) {
            confirmPasswordField.setError("Confirm New Password is required");
            confirmPasswordField.requestFocus();
            return false;
        }
        if(!(confirmPassword.equals(newPassword))){
            confirmPasswordField.setError("New Password and Confirm New Password do not match");
            confirmPasswordField.requestFocus();
            return false;
        }
        if(confirmPassword.length() > 50){
            confirmPasswordField.setError("Maximum 50 charecters allowed");
            confirmPasswordField.requestFocus();
            return false;
        }else {
            return true;
        }
    }

    /**
     * Starts LoginActivity without clearing the task, so this screen stays on the back stack.
     */
    public void showLogin() {
        showToastMessage("Password updated successfully");
        Intent login = new Intent(this, LoginActivity.class);
        startActivity(login);
    }

    public void showError(String message) {
        showToastMessage(message);
    }

    /**
     * Clears the rejected text, then focuses the field and attaches the message to it.
     */
    public void showPasswordError(EditText passwordField, String message) {
        passwordField.setText("");
        passwordField.requestFocus();
        passwordField.setError(message);
    }
    /**
     * Toggles only the new-password field between visible and masked, with the icon tint showing
     * the current state.
     */
    public void showOrHidePassword() {
        if (!isShowPassword) {
            showPassword.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            isShowPassword = true;
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            // Moves the cursor back to the end, since changing the input type resets the
            // selection.
            newPasswordField.setSelection(newPasswordField.length());
        } else {
            showPassword.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.midDark));
            isShowPassword = false;
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordField.setSelection(newPasswordField.length());
        }
        // Reapplies the font because switching input type can replace the field's typeface.
        newPasswordField.setTypeface(ResourcesCompat.getFont(this, R.font.opensans_regular));
    }

    @Override
    public void onBackPressed() {
        // Reopens ProfileActivity with the ride flag before super.onBackPressed finishes this
        // activity.
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.putExtra("EXTRA_RIDE_EXISTS", rideExists);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still on screen so it does not outlive its activity window.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String errorMessage) {
        TelnerenToast.showShort(this,errorMessage);
    }

}
