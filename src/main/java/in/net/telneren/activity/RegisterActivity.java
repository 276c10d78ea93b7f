/*
 * Runs the sign-up form: it checks the name, email, mobile number, password, confirmation and date
 * of birth, and requires the terms checkbox to be ticked. Once everything passes, it packs the
 * values into a UserDomain and passes it to the shared UserService to request an OTP. The activity
 * registers itself with that singleton in onCreate and exposes public methods that open the OTP,
 * login or error views. A text watcher inserts hyphens into the date field as the user types, and
 * a date picker dialog can fill the same field as "day-month-year".
 */
package in.net.telneren.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.domain.UserDomain;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.Calendar;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity {
    Context intentContext;
    Context applicationContext;
    EditText nameField;
    EditText emailField;
    EditText mobileNumberField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText dateOfBirthField;
    String _name;
    String _email;
    String _mobileNumber;
    String _password;
    String _confirmPassword;
    String _dateOfBirth;
    Button registerField;
    TextView terms_condition;
    CheckBox terms_checkbox;
    /**
     * Must match the whole name: a leading letter followed by letters or spaces, so "Ann Lee"
     * passes while " Ann" and "Ann2" fail.
     */
    String NAME_PATTERN = "^[a-zA-Z]+[ a-zA-Z]*$";
    /**
     * Pattern.matches needs the whole string to match, so this accepts exactly ten digits and
     * nothing else.
     */
    String MOBILE_PATTERN = "[0-9]{10}";
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Hold the current date after onCreate and seed the date picker; onDateSet overwrites them
     * with the picked values.
     */
    int r_year;
    int r_month;
    int r_dayOfMonth;
    static final int DIALOG_ID = 1;
    UserService userService;
    CustomLoaderDialog loadingView;
    /**
     * True when the last edit added characters, so the hyphen logic runs only while typing and
     * leaves deletions alone.
     */
    boolean appendHypen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        userService = UserService.getInstance();
        // Registers this activity with the shared service instance.
        userService.setActivityInstance(this);
        nameField = findViewById(R.id.register_name);
        emailField = findViewById(R.id.register_email);
        mobileNumberField = findViewById(R.id.register_mobileNumber);
        passwordField = findViewById(R.id.register_password);
        confirmPasswordField = findViewById(R.id.register_confirmPwd);
        dateOfBirthField = findViewById(R.id.register_dateOfBirth);
        registerField = findViewById(R.id.register_register);
        terms_condition = findViewById(R.id.terms_conditions);
        terms_checkbox = findViewById(R.id.terms_checkbox);
        // The terms text opens the terms screen; applicationContext is assigned further down in
        // onCreate, but the click can only fire after onCreate returns.
        terms_condition.setOnClickListener(v -> {
            Intent intent = new Intent(applicationContext, TermsActivity.class);
            startActivity(intent);
        });
        // get the current date
        final Calendar c = Calendar.getInstance();
        r_year = c.get(Calendar.YEAR);
        r_month = c.get(Calendar.MONTH);
        r_dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        applicationContext = getApplicationContext();
        intentContext = this;
        loadingView = new CustomLoaderDialog(this);
        dateOfBirthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count < after means more characters are coming in than are being replaced. When
                // setText is called below, the watcher runs again and this stays true.
                appendHypen = count < after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After the second or fifth character is typed, a hyphen is appended and the
                // cursor is moved to the end, so typing "1" then "5" gives "15-".
                if ((dateOfBirthField.getText().length() == 2 || dateOfBirthField.getText().length() == 5) && appendHypen) {
                    dateOfBirthField.setText(String.format("%s-", dateOfBirthField.getText()));
                    dateOfBirthField.setSelection(dateOfBirthField.getText().length());
                }

                // This handles a digit typed where a hyphen belongs, for example after deleting
                // one. "15" plus "0" becomes "150", and the hyphen is inserted before the last
                // character to give "15-0".
                if ((dateOfBirthField.getText().length() == 3 || dateOfBirthField.getText().length() == 6) && appendHypen && "-".charAt(0) != dateOfBirthField.getText().charAt(dateOfBirthField.getText().length() - 1)) {
                    dateOfBirthField.setText(new StringBuilder(dateOfBirthField.getText()).insert(dateOfBirthField.getText().length() - 1, "-").toString());
                    dateOfBirthField.setSelection(dateOfBirthField.getText().length());
                }
            }
        });
        registerField.setOnClickListener(v -> {
            _name = nameField.getText().toString().trim();
            _email = emailField.getText().toString().trim();
            _mobileNumber = mobileNumberField.getText().toString().trim();
            _password = passwordField.getText().toString().trim();
            _confirmPassword = confirmPasswordField.getText().toString().trim();
            _dateOfBirth = dateOfBirthField.getText().toString().trim();

            // Each check is stored in its own variable so all six always run and every bad field
            // shows its error. Each failure calls requestFocus, and running them from date of
            // birth back up to name leaves focus on the earliest failing field in the order name,
            // email, mobile, password, confirmation, date.
            boolean validDob = validateDateOfBirth(_dateOfBirth, dateOfBirthField);
            boolean validConfPwd = validateConfirmPassword(_confirmPassword, _password, confirmPasswordField);
            boolean validPwd = validatePassword(_password, passwordField);
            boolean validMobile = validateMobileNumber(_mobileNumber, mobileNumberField);
            boolean validEmail = validateEmail(_email, emailField);
            boolean validName = validateName(_name, nameField);
            // The terms toast appears only when every field is valid, so it never covers field
            // errors.
            if (validName && validEmail && validMobile && validPwd && validConfPwd && validDob) {
                if (!terms_checkbox.isChecked()) {
                    showToastMessage("Please accept the terms and conditions");
                }
            }
            if (validName && validEmail && validMobile && validPwd && validConfPwd && validDob && terms_checkbox.isChecked()) {
                UserDomain userDomain = new UserDomain();
                userDomain.setDisplayName(_name);
                userDomain.setEmail(_email);
                userDomain.setMobileNo(_mobileNumber);
                userDomain.setPassword(_password);
                userDomain.setDateOfBirth(_dateOfBirth);
                // The loader is shown before the request and handed to the service together with
                // the fields it may mark with errors.
                loadingView.show();
                userService.sendOtpForNewUser(userDomain, passwordField, confirmPasswordField, emailField, mobileNumberField, loadingView);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_ID creates a date picker, opened at r_year/r_month/r_dayOfMonth. Any other
        // id returns null.
        if (id == DIALOG_ID) {
            return new DatePickerDialog(this, datePickerListener, r_year, r_month, r_dayOfMonth);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        // called when the user picks a date in the dialog
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            r_year = selectedYear;
            // DatePicker months are zero-based, so 1 is added for the text, and March is written
            // as 3.
            r_month = selectedMonth + 1;
            r_dayOfMonth = selectedDay;
            dateOfBirthField.setText(r_dayOfMonth + "-" + r_month + "-" + r_year);
            // Clears any error left by an earlier failed date-of-birth check.
            dateOfBirthField.setError(null);
        }
    };

    /**
     * The checks run in order: empty, then pattern, then length over 20. So a 25-letter name fails
     * on length, while "Ann2" fails on the pattern first.
     */
    private boolean validateName(String _name, EditText nameField) {
        if (_name.length() == 0) {
            nameField.setError("Name is required");
            nameField.requestFocus();
            return false;
        }
        if (!Pattern.matches(NAME_PATTERN, _name)) {
            nameField.setError("Numeric and special charecters not allowed");
            nameField.requestFocus();
            return false;
        }
        if (_name.length() > 20) {
            nameField.setError("Maximum 20 charecters allowed");
            nameField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validateEmail(String _email, EditText emailField) {
        if (_email.length() == 0) {
            emailField.setError("Email is required");
            emailField.requestFocus();
            return false;
        }
        // The length check comes before the regex, so a value over 256 characters is reported as
        // too long, not as invalid.
        if (_email.length() > 256) {
            emailField.setError("Maximum 256 charecters allowed");
            emailField.requestFocus();
            return false;
        }
        if (!Pattern.matches(EMAIL_PATTERN, _email)) {
            emailField.setError("Invalid email");
            emailField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validateMobileNumber(String _mobileNumber, EditText mobileNumberField) {
        if (_mobileNumber.length() == 0) {
            mobileNumberField.setError("Mobile number is required");
            mobileNumberField.requestFocus();
            return false;
        }
        if (!Pattern.matches(MOBILE_PATTERN, _mobileNumber)) {
            mobileNumberField.setError("Invalid mobile number");
            mobileNumberField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validatePassword(String _password, EditText passwordField) {
        if (_password.length() == 0) {
            passwordField.setError("Password is required");
            passwordField.requestFocus();
            return false;
        }
        if (_password.length() > 50) {
            passwordField.setError("Maximum 50 charecters allowed");
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The mismatch check runs before the length check. A 60-character confirmation that differs
     * from the password is reported as a mismatch, and one that matches fails on length.
     */
    private boolean validateConfirmPassword(String _confirmPassword, String _password, EditText confirmPasswordField) {
        if (_confirmPassword.length() == 0) {
            confirmPasswordField.setError("Confirm Password is required");
            confirmPasswordField.requestFocus();
            return false;
        }
        if (!_confirmPassword.equals(_password)) {
            confirmPasswordField.setError("Password and Confirm password do not match");
            confirmPasswordField.requestFocus();
            return false;
        }
        if (_confirmPassword.length() > 50) {
            confirmPasswordField.setError("Maximum 50 charecters allowed");
            confirmPasswordField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validateDateOfBirth(String _dateOfBirth, TextView dateOfBirthField) {
        if (_dateOfBirth.length() == 0) {
            dateOfBirthField.setError("Date of birth is required");
            dateOfBirthField.requestFocus();
            return false;
        }
        // The expected text is exactly ten characters, in the form "dd-mm-yyyy".
        if (_dateOfBirth.length() != 10) {
            dateOfBirthField.setError("Invalid date of birth");
            dateOfBirthField.requestFocus();
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The date is split on hyphens: parts[0] is the day, parts[1] the month, parts[2] the
        // year. Fewer than three parts, or a part that isn't a number, throws, and the catch below
        // reports that.
        String[] parts = _dateOfBirth.split("-");
        try {
            // This is the year of birth subtracted from the current year, minus the 14-year
            // minimum. With current year Y, a birth year of Y-14 gives 0, Y-10 gives -4, and Y+1
            // gives -15.
            int age_restriction_diff = currentYear - Integer.parseInt(parts[2]) - 14;
            int month_diff = currentMonth - Integer.parseInt(parts[1]);
            int day_diff = currentDay - Integer.parseInt(parts[0]);
            if (age_restriction_diff < 0) {
                // Below -14 the birth year is after the current year, so it is reported as
                // invalid, not as too young.
                if (age_restriction_diff < -14) {
                    dateOfBirthField.setError("Invalid date of birth");
                } else {
                    dateOfBirthField.setError("Age restricted to minimum 14 years");
                }
                dateOfBirthField.requestFocus();
                return false;
            }
            // Month and day ranges are checked only after the year check passes.
            if (Integer.parseInt(parts[1]) > 12 || Integer.parseInt(parts[0]) > 31) {
                dateOfBirthField.setError("Enter valid date");
                dateOfBirthField.requestFocus();
                return false;
            }
            // Exactly 14 by year: the birthday must already have passed this year. A later month,
            // or the same month with a later day, means the user is still 13.
            if (age_restriction_diff == 0) {
                if (month_diff < 0) {
                    dateOfBirthField.setError("Age restricted to minimum 14 years");
                    dateOfBirthField.requestFocus();
                    return false;
                } else if (month_diff == 0) {
                    if (day_diff < 0) {
                        dateOfBirthField.setError("Age restricted to minimum 14 years");
                        dateOfBirthField.requestFocus();
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            dateOfBirthField.setError("Invalid date of birth");
            dateOfBirthField.requestFocus();
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK with CLEAR_TASK starts login as the only screen, so Back can't return
     * to registration. The caller supplies both contexts.
     */
    public void showLoginUI(Context applicationContext, Context intentContext) {
        showToastMessage("Account has been created successfully");
        Intent intent = new Intent(applicationContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentContext.startActivity(intent);
    }

    /**
     * Only editText gets the error and focus.
     */
    public void showRegisterError(EditText emailField, EditText mobileNumberField, EditText editText, String errorMessage) {
        editText.setError(errorMessage);
        editText.requestFocus();
    }

    /**
     * Empties both the email and mobile fields and puts the cursor back in email, then shows the
     * message as a toast.
     */
    public void showError(EditText emailField, EditText mobileNumberField, String errorMessage) {
        emailField.setText("");
        mobileNumberField.setText("");
        emailField.requestFocus();
        showToastMessage(errorMessage);
    }

    /**
     * Unlike showLoginUI, no flags are set, so this activity stays in the back stack under login.
     */
    public void showUserCreationError(String errorMessage) {
        showToastMessage(errorMessage);
        Intent intent = new Intent(applicationContext, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * These extra keys are the ones RegisterOTPActivity reads to rebuild the user.
     */
    public void showOtpActivity(UserDomain userDomain) {
        Intent intent = new Intent(applicationContext, RegisterOTPActivity.class);
        intent.putExtra("EXTRA_USER_NAME", userDomain.getDisplayName());
        intent.putExtra("EXTRA_USER_EMAIL", userDomain.getEmail());
        intent.putExtra("EXTRA_USER_NUMBER", userDomain.getMobileNo());
        intent.putExtra("EXTRA_USER_PASSWORD", userDomain.getPassword());
        intent.putExtra("EXTRA_USER_DATEOFBIRTH", userDomain.getDateOfBirth());
        intentContext.startActivity(intent);
    }

    public void showOtpError(String errorMessage) {
        showToastMessage(errorMessage);
    }

    @Override
    public void onBackPressed() {
        // Login is opened as a fresh task, then super.onBackPressed finishes this screen.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        super.onBackPressed();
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
}
