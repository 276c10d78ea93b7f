package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Six single-character fields. Focus moves forward as each one fills and back on deletion, and the
 * joined digits are sent to the service.
 */
public class OtpActivity extends AppCompatActivity implements UserService.OtpCallBack {

    EditText otpField1, otpField2, otpField3, otpField4, otpField5, otpField6;
    TextView resendCodeField, otpMessage;
    Button submitField;
    InputMethodManager inputMethodManager;
    Context applicationContext, intentContext;
    UserService userService;
    CustomLoaderDialog loadingView;
    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        //Get an instance of the input method manager for active toggling
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // View holding the OTP field background
        final View view = new View(getApplicationContext());
        view.setBackgroundResource(R.drawable.otp_background);

        // Get an instance of UserService and register this class object
        userService = UserService.getInstance();
        // Registers this activity on the shared service so the OTP callbacks below reach it.
        userService.setActivityInstance(this);

        // Map the XML view with the view object in the code
        otpMessage = findViewById(R.id.otp_message2);
        otpField1 = findViewById(R.id.pin_first_edittext);
        otpField2 = findViewById(R.id.pin_second_edittext);
        otpField3 = findViewById(R.id.pin_third_edittext);
        otpField4 = findViewById(R.id.pin_fourth_edittext);
        otpField5 = findViewById(R.id.pin_fifth_edittext);
        otpField6 = findViewById(R.id.pin_sixth_edittext);
        resendCodeField = findViewById(R.id.otp_resendMessage2);
        submitField = findViewById(R.id.otp_submit);

        // Assign the context values for application and intent operations
        applicationContext = getApplicationContext();
        intentContext = this;

        // Set the focus on the otp field1
        otpField1.requestFocus();

        // Set the focus of otp fields to visible and show the soft keyboard on activity start
        otpField1.setCursorVisible(true);
        if (null != inputMethodManager) {
            // toggleSoftInput flips the keyboard state. Here it shows the keyboard at start, and
            // the same call in submitOTP hides it again.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        loadingView = new CustomLoaderDialog(OtpActivity.this);

        // Get the user name from the intent
        userName = getIntent().getStringExtra("EXTRA_USER_NAME");
        // The user name is shown after the +91- prefix. If the extra is absent, the text reads
        // "null".
        otpMessage.setText("sent to +91-" + userName);

        // Set the onclick action for Resend OTP
        resendCodeField.setOnClickListener(v -> {
            loadingView.show();
            // The dialog is passed to the service along with the request.
            userService.resendOtp(userName, loadingView);
        });

        // Set the onclick action for Submit OTP
        submitField.setOnClickListener(v -> submitOTP());

        // Check for changes OTP field1 and toggle the focus to next field if available
        otpField1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (otpField1.getText().length() == 1) {
                    otpField2.requestFocus();
                }
                // Fields 1 to 5 take the filled background on every edit, even when cleared. Field
                // 6 takes it only when it holds a character.
                otpField1.setBackground(view.getBackground());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Check for changes OTP field2 and toggle the focus to next field if available
        otpField2.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count 0 with an empty field means the last character was just deleted, so focus
                // steps back.
                if (count == 0 && otpField2.getText().length() == 0) {
                    otpField1.requestFocus();
                }
            }

            public void afterTextChanged(Editable s) {
                if (otpField2.getText().length() == 1) {
                    otpField3.requestFocus();
                }
                otpField2.setBackground(view.getBackground());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Check for changes OTP field3 and toggle the focus to next field if available
        otpField3.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0 && otpField3.getText().length() == 0) {
                    otpField2.requestFocus();
                }
            }

            public void afterTextChanged(Editable s) {
                if (otpField3.getText().length() == 1) {
                    otpField4.requestFocus();
                }
                otpField3.setBackground(view.getBackground());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Check for changes OTP field4 and toggle the focus to next field if available
        otpField4.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0 && otpField4.getText().length() == 0) {
                    otpField3.requestFocus();
                }
            }

            public void afterTextChanged(Editable s) {
                if (otpField4.getText().length() == 1) {
                    otpField5.requestFocus();
                }
                otpField4.setBackground(view.getBackground());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Check for changes OTP field5 and toggle the focus to next field if available
        otpField5.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0 && otpField5.getText().length() == 0) {
                    otpField4.requestFocus();
                }
            }

            public void afterTextChanged(Editable s) {
                if (otpField5.getText().length() == 1) {
                    otpField6.requestFocus();
                }
                otpField5.setBackground(view.getBackground());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Check for changes OTP field6 and update its background when filled
        otpField6.addTextChangedListener(new TextWatcher() {

            // The last field has no forward move. Submission comes from the Done action or the
            // submit button.
            public void afterTextChanged(Editable s) {
                if (otpField6.getText().length() == 1) {
                    otpField6.setBackground(view.getBackground());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // Check for the submit keystroke on the OTP field6
        otpField6.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes Done so the keyboard action goes no further. Other actions
            // fall through to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitOTP();
                return true;
            }
            return false;
        });


        // Check for the backspace keystroke in OTP field2 and toggle the focus to previous field if available
        otpField2.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DEL) {
                if (otpField2.getText().length() == 0)
                    otpField1.requestFocus();
            }
            // Returning false lets the EditText still process the key itself.
            return false;
        });

        // Check for the backspace keystroke in OTP field3 and toggle the focus to previous field if available
        otpField3.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DEL) {
                if (otpField3.getText().length() == 0)
                    otpField2.requestFocus();
            }
            return false;
        });

        // Check for the backspace keystroke in OTP field4 and toggle the focus to previous field if available
        otpField4.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DEL) {
                if (otpField4.getText().length() == 0)
                    otpField3.requestFocus();
            }
            return false;
        });

        // Check for the backspace keystroke in OTP field5 and toggle the focus to previous field if available
        otpField5.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DEL) {
                if (otpField5.getText().length() == 0)
                    otpField4.requestFocus();
            }
            return false;
        });

        // Check for the backspace keystroke in OTP field6 and toggle the focus to previous field if available
        otpField6.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DEL) {
                if (otpField6.getText().length() == 0)
                    otpField5.requestFocus();
            }
            return false;
        });
    }

    // Parsing method to extract the last 6 digit OTP
    private String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{6}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    // OTP validation method
    public boolean validateOTP(String pin1, String pin2, String pin3, String pin4, String pin5, String pin6) {
        return pin1.length() != 0 && pin2.length() != 0 && pin3.length() != 0 && pin4.length() != 0 && pin5.length() != 0 && pin6.length() != 0;
    }

    // Toast for user messages
    @Override
    public void showError(String errorMessage) {
        showToastMessage(errorMessage);
    }

    // Toast for otp resend success
    @Override
    public void showResendSuccess() {
        showToastMessage("OTP sent successfully");
    }

    // Method to submit OTP
    public void submitOTP() {
        String pin1 = otpField1.getText().toString().trim();
        String pin2 = otpField2.getText().toString().trim();
        String pin3 = otpField3.getText().toString().trim();
        String pin4 = otpField4.getText().toString().trim();
        String pin5 = otpField5.getText().toString().trim();
        String pin6 = otpField6.getText().toString().trim();
        if (validateOTP(pin1, pin2, pin3, pin4, pin5, pin6)) {
            loadingView.show();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            userService.validateOtp(Integer.parseInt(pin1 + pin2 + pin3 + pin4 + pin5 + pin6), userName, loadingView);
        } else {
            showToastMessage("Incorrect OTP");
        }
    }

    /**
     * CLEAR_TASK drops the OTP screen from the stack. The user name is passed on under the same
     * extra key.
     */
    public void showResetPasswordActivity(String user_name) {
        Intent intent = new Intent(applicationContext, PasswordResetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_USER_NAME", user_name);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the loader before destruction avoids leaking its window when the activity
        // closes while a request is pending.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    public void showToastMessage(String errorMessage) {
        TelnerenToast.showShort(this,errorMessage);
    }

}
