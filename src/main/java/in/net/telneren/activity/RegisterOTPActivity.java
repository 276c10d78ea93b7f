/*
 * Collects a six-digit OTP in six one-character boxes. Focus moves forward as each box is filled
 * and moves back when Delete is pressed in an empty box. The user's sign-up details arrive as
 * intent extras and are rebuilt into a UserDomain. On submit or the keyboard's Done action, the
 * digits are joined into one number and passed to the shared UserService with the device's
 * ANDROID_ID and LocationManager to create the account. It also takes the service's OtpCallBack
 * results as toasts, and verifyLocationEnabled chooses the next screen depending on whether any
 * location provider is on.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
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

import in.net.telneren.domain.UserDomain;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterOTPActivity extends AppCompatActivity implements UserService.OtpCallBack {

    String mobileNumber;
    EditText otpField1;
    EditText otpField2;
    EditText otpField3;
    EditText otpField4;
    EditText otpField5;
    EditText otpField6;
    Button submitField;
    TextView otpMessage;
    TextView resendCodeField;
    CustomLoaderDialog loadingView;
    UserService userService;
    /**
     * Rebuilt in onCreate from the extras that RegisterActivity.showOtpActivity sends.
     */
    UserDomain userDomain = null;
    InputMethodManager inputMethodManager;
    String androidId;
    LocationManager lm;
    /**
     * The Boolean fields start false and keep their previous value if a provider check throws.
     */
    Boolean gps_enabled = false;
    Boolean network_enabled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        otpMessage = findViewById(R.id.otp_message2);
        otpField1 = findViewById(R.id.pin_first_edittext);
        otpField2 = findViewById(R.id.pin_second_edittext);
        otpField3 = findViewById(R.id.pin_third_edittext);
        otpField4 = findViewById(R.id.pin_fourth_edittext);
        otpField5 = findViewById(R.id.pin_fifth_edittext);
        otpField6 = findViewById(R.id.pin_sixth_edittext);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        userDomain = new UserDomain();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focuses the first box and asks the input method to show the keyboard, so the user can
        // type at once. The null check guards the case where the system service is unavailable.
        otpField1.requestFocus();
        otpField1.setCursorVisible(true);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        resendCodeField = findViewById(R.id.otp_resendMessage2);
        submitField = findViewById(R.id.otp_submit);
        loadingView = new CustomLoaderDialog(this);
        mobileNumber = getIntent().getStringExtra("EXTRA_USER_NUMBER");
        // If the extra is missing, getStringExtra returns null and string concatenation shows the
        // word "null".
        String message = "sent to +91-" + mobileNumber;
        otpMessage.setText(message);
        userDomain.setDisplayName(getIntent().getStringExtra("EXTRA_USER_NAME"));
        userDomain.setEmail(getIntent().getStringExtra("EXTRA_USER_EMAIL"));
        userDomain.setMobileNo(getIntent().getStringExtra("EXTRA_USER_NUMBER"));
        userDomain.setPassword(getIntent().getStringExtra("EXTRA_USER_PASSWORD"));
        userDomain.setDateOfBirth(getIntent().getStringExtra("EXTRA_USER_DATEOFBIRTH"));
        // The device's Settings.Secure ANDROID_ID, passed to createUser on submit.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        resendCodeField.setOnClickListener(v -> {
            // The loader is shown first and handed to resendOtp, and the result comes back through
            // showResendSuccess or showError.
            loadingView.show();
            userService.resendOtp(mobileNumber, loadingView);
        });
        submitField.setOnClickListener(v -> submitOTP());
        otpField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When a box reaches one character, focus moves to the next box. The sixth box has
                // no such watcher, because submitting happens through the Done action instead.
                if (otpField1.getText().length() == 1) {
                    otpField2.requestFocus();
                }
            }
        });
        otpField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (otpField2.getText().length() == 1) {
                    otpField3.requestFocus();
                }
            }
        });
        otpField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (otpField3.getText().length() == 1) {
                    otpField4.requestFocus();
                }
            }
        });
        otpField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (otpField4.getText().length() == 1) {
                    otpField5.requestFocus();
                }
            }
        });
        otpField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (otpField5.getText().length() == 1) {
                    otpField6.requestFocus();
                }
            }
        });

        // The keyboard's Done action on the last box submits, and returning true marks the action
        // as handled.
        otpField6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitOTP();
                    return true;
                }
                return false;
            }
        });

        // Delete pressed in an already empty box moves focus back one box. Returning false lets
        // normal key handling continue, and the first box has no such listener.
        otpField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpField2.getText().length() == 0) {
                            otpField1.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        otpField3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpField3.getText().length() == 0) {
                            otpField2.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        otpField4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpField4.getText().length() == 0) {
                            otpField3.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        otpField5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpField5.getText().length() == 0) {
                            otpField4.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        otpField6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpField6.getText().length() == 0) {
                            otpField5.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
    }


    /**
     * Only checks that every box has something in it. An empty box fails, and submitOTP then shows
     * "Incorrect OTP".
     */
    public boolean validateOTP(String otpDigit1, String otpDigit2, String otpDigit3, String otpDigit4, String otpDigit5, String otpDigit6) {
        if (otpDigit1.length() == 0 || otpDigit2.length() == 0 || otpDigit3.length() == 0 || otpDigit4.length() == 0 || otpDigit5.length() == 0 || otpDigit6.length() == 0) {
            return false;
        }
        return true;
    }

    public void showError(Context intentContext, String errorMessage) {
        TelnerenToast.showShort(this, errorMessage);
    }

    public void submitOTP() {
        String otpDigit1 = otpField1.getText().toString().trim();
        String otpDigit2 = otpField2.getText().toString().trim();
        String otpDigit3 = otpField3.getText().toString().trim();
        String otpDigit4 = otpField4.getText().toString().trim();
        String otpDigit5 = otpField5.getText().toString().trim();
        String otpDigit6 = otpField6.getText().toString().trim();
        Boolean validOTP = validateOTP(otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6);
        if (validOTP) {
            loadingView.show();
            // The toggle flips the keyboard's visibility, so while the keyboard from onCreate is
            // open, this hides it before the request.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            // The six strings are joined and parsed as one number, so a leading zero is dropped:
            // "012345" becomes 12345.
            Integer otp = Integer.valueOf(
                    "" + otpDigit1 + otpDigit2 + otpDigit3 + otpDigit4 + otpDigit5 + otpDigit6);
            userService.createUser(userDomain, otp, loadingView, androidId, lm);
        } else {
            showToastMessage("Incorrect OTP");
        }
    }

    /**
     * Finds every run of exactly six digits standing as a separate word and keeps the last one.
     * "code 123456 or 654321" gives "654321", and a message with none gives "".
     */
    private String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{6}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    /**
     * Each provider check is wrapped separately so that a failure in one still lets the other be
     * read. If both are off, the location screen opens with a marker extra. Otherwise the ride or
     * maps screen starts as a fresh task chosen by fromRideActivity, clearing this flow from the
     * back stack.
     */
    public void verifyLocationEnabled(LocationManager lm, Boolean fromRideActivity, String androidId) {
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            Intent intent = new Intent(this, LocationActivity.class);
            intent.putExtra("fromRegisterOtpActivity", true);
            startActivity(intent);
        } else if (fromRideActivity) {
            Intent intent = new Intent(this, RideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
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
        // Dismissing a loader that is still showing keeps it from staying attached to the window
        // of a destroyed activity.
        if (loadingView != null) {
            if (loadingView.isShowing()) {
                loadingView.dismiss();
            }
        }
        super.onDestroy();
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(this, message);
    }

    @Override
    public void showResendSuccess() {
        showToastMessage("OTP sent successfully");
    }

    @Override
    public void showError(String errorMessage) {
        showToastMessage(errorMessage);
    }
}
