/*
 * Drives the login screen: it checks for a ten-digit mobile number and a non-empty password, shows
 * the loader, and hands both fields, the loader and the location manager to LoginService to
 * authenticate. Forgot-password applies the same number check and then asks UserService to send an
 * OTP. The public show* methods and verifyLocationEnabled take fields and messages as arguments
 * and update this screen. A text watcher and the show/hide links keep the forgot-password, show
 * and hide links in step with the password field's contents.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.services.LoginService;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {

    /**
     * Pattern.matches needs the whole string to match, so exactly ten digits pass: "9876543210" is
     * accepted, while "+919876543210" or "98765 43210" fail, since trim only strips the ends.
     */
    String MOBILE_PATTERN = "[0-9]{10}";
    EditText userNameField, passwordField;
    Button loginButton;
    TextView forgotPasswordField, showPasswordField, hidePasswordField, register;
    String password, userName;
    Context applicationContext, intentContext;
    LoginService loginService;
    UserService userService;
    CustomLoaderDialog loadingView;
    LocationManager lm;
    /**
     * These are fields rather than locals, so if isProviderEnabled throws, the flag keeps its
     * earlier value, which is false until first set.
     */
    Boolean gps_enabled = false, network_enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameField = findViewById(R.id.login_userName);
        passwordField = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_login);
        forgotPasswordField = findViewById(R.id.login_forgotPassword);
        showPasswordField = findViewById(R.id.login_showPassword);
        hidePasswordField = findViewById(R.id.login_hidePassword);
        register = findViewById(R.id.register);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        applicationContext = getApplicationContext();
        intentContext = LoginActivity.this;
        loadingView = new CustomLoaderDialog(LoginActivity.this);
        userService = UserService.getInstance();
        loginService = LoginService.getInstance();
        // UserService gets this activity up front, while LoginService gets it only on a login
        // click, just before authenticateUser.
        userService.setActivityInstance(LoginActivity.this);

        loginButton.setOnClickListener(v -> {
            userName = userNameField.getText().toString().trim();
            password = passwordField.getText().toString().trim();
            // Both checks run as separate statements, so both fields show their errors at once;
            // the user-name check runs last, so it takes the focus when both fail.
            Boolean passwordFlag = validatePassword(password, passwordField);
            Boolean userNameFlag = validateUserName(userName, userNameField);
            if (userNameFlag && passwordFlag) {
                loadingView.show();
                loginService.setActivityInstance(LoginActivity.this);
                loginService.authenticateUser(userName, password, userNameField, passwordField, loadingView, lm);
            }
        });

        forgotPasswordField.setOnClickListener(v -> {
            userName = userNameField.getText().toString().trim();
            Boolean flag = validateUserName(userName, userNameField);
            if (flag) {
                loadingView.show();
                // Only the number is checked here, and the user-name field is passed along with
                // it.
                userService.sendtOtpForExistingUser(userNameField, userName, loadingView);
            }
        });

        showPasswordField.setOnClickListener(v -> {
            // The person-name variation shows the password as plain text; changing the input type
            // moves the cursor, so the next line puts it back at the end.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            passwordField.setSelection(passwordField.length());
            showPasswordField.setVisibility(View.INVISIBLE);
            forgotPasswordField.setVisibility(View.INVISIBLE);
            hidePasswordField.setVisibility(View.VISIBLE);
        });

        hidePasswordField.setOnClickListener(v -> {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setSelection(passwordField.length());
            showPasswordField.setVisibility(View.VISIBLE);
            // Forgot-password stays hidden in both states; only the text watcher brings it back,
            // when the field is emptied.
            forgotPasswordField.setVisibility(View.INVISIBLE);
            hidePasswordField.setVisibility(View.INVISIBLE);
        });

        register.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
            startActivity(intent);
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the field is non-empty, forgot-password is hidden and the show link
                // appears, unless one of the toggles is already visible, so typing while the
                // password is shown keeps the hide link. When the field is empty, only
                // forgot-password is visible.
                if (passwordField.getText().length() > 0) {
                    forgotPasswordField.setVisibility(View.INVISIBLE);
                    if ((showPasswordField.getVisibility() == View.INVISIBLE)
                            && (hidePasswordField.getVisibility() == View.INVISIBLE)) {
                        showPasswordField.setVisibility(View.VISIBLE);
                    }
                } else {
                    forgotPasswordField.setVisibility(View.VISIBLE);
                    showPasswordField.setVisibility(View.INVISIBLE);
                    hidePasswordField.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Puts an inline error on the given field, clears it and focuses it so the user retypes; the
     * one-argument form does the same on the password field.
     */
    public void showLoginError(EditText field, String message) {
        field.setError(message);
        field.setText("");
        field.requestFocus();
    }

    public void showLoginError(String message) {
        passwordField.setError(message);
        passwordField.setText("");
        passwordField.requestFocus();
    }

    /**
     * Does the same clear and focus as showLoginError, but reports the message with a toast
     * instead of an inline error.
     */
    public void showError(EditText field, String message) {
        field.setText("");
        field.requestFocus();
        showToastMessage(message);
    }

    public void showError(String message) {
        passwordField.setText("");
        passwordField.requestFocus();
        showToastMessage(message);
    }

    private boolean validateUserName(String userName, EditText field) {
        if (userName.length() == 0) {
            field.setError("Mobile number is required");
            field.requestFocus();
            return false;
        } else if (!Pattern.matches(MOBILE_PATTERN, userName)) {
            field.setError("Invalid mobile number");
            field.requestFocus();
            return false;
        } else
            return true;
    }

    private boolean validatePassword(String password, EditText field) {
        if (password.length() == 0) {
            field.setError("Password is required");
            field.requestFocus();
            return false;
        } else
            return true;
    }

    /**
     * Reads the number back from the field at call time, trimmed, and passes it to OtpActivity as
     * EXTRA_USER_NAME.
     */
    public void showOtpActivity(EditText field) {
        Intent intent = new Intent(applicationContext, OtpActivity.class);
        intent.putExtra("EXTRA_USER_NAME", field.getText().toString().trim());
        startActivity(intent);
    }

    public void showOtpError(String message) {
        showToastMessage(message);
    }

    public void showOtpUserError(EditText field, String message) {
        field.setError(message);
        field.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Picks the next screen from the provider state. With neither GPS nor network location on, it
     * opens LocationActivity and leaves the login screen in the stack. Otherwise appType chooses
     * RideActivity (true) or MapsActivity (false), both with LoadNotification set. NEW_TASK plus
     * CLEAR_TASK wipes the back stack so Back cannot return here, and the given fields are
     * emptied.
     */
    public void verifyLocationEnabled(LocationManager lm, Boolean appType, EditText userNameField, EditText passwordField, String authToken) {
        try {
            // Any exception is swallowed, and gps_enabled keeps its earlier value.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gps_enabled && !network_enabled) {
            Intent intent = new Intent(applicationContext, LocationActivity.class);
            intentContext.startActivity(intent);
        } else {
            if (appType) {
                Intent intent = new Intent(applicationContext, RideActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LoadNotification", true);
                intentContext.startActivity(intent);
                userNameField.setText("");
                passwordField.setText("");
            } else {
                Intent intent = new Intent(applicationContext, MapsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LoadNotification", true);
                intentContext.startActivity(intent);
                userNameField.setText("");
                passwordField.setText("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A loader still showing is dismissed before the window goes away, which Android otherwise
        // reports as a leaked window.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(LoginActivity.this, message);
    }

}
