/*
 * Robolectric tests of registration: the form's local checks, the OTP screen with its resend, the
 * account the stub server creates and the login that follows. fill opens a new register screen and
 * types every field, adding the birth-date digits one at a time. accept ticks the terms box and
 * presses register. The tests then read the OTPs the stub server recorded and check the new user
 * record and the preferences. They also cover location off, gateway error pages and a number that
 * is already taken.
 */
package in.net.telneren.account;

import static in.net.telneren.account.Screens.click;
import static in.net.telneren.account.Screens.error;
import static in.net.telneren.account.Screens.follow;
import static in.net.telneren.account.Screens.location;
import static in.net.telneren.account.Screens.next;
import static in.net.telneren.account.Screens.open;
import static in.net.telneren.account.Screens.prefs;
import static in.net.telneren.account.Screens.text;
import static in.net.telneren.account.Screens.type;
import static in.net.telneren.account.Screens.typeOtp;
import static in.net.telneren.account.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import in.net.telneren.Backend;
import in.net.telneren.activity.LocationActivity;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RegisterActivity;
import in.net.telneren.activity.RegisterOTPActivity;
import in.net.telneren.activity.TermsActivity;
import in.net.telneren.server.StubServer;

/** J5 register, with the OTP and its resend. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Returned by Backend.fresh(); its OTP records and users map are read directly.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        location(true);
    }

    /** Fills the form as a user types it; the date of birth gets its hyphens as it is typed. */
    private static RegisterActivity fill(String name, String email, String mobileNo, String password, String confirm, String dateDigits) {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.register_name, name);
        type(register, R.id.register_email, email);
        type(register, R.id.register_mobileNumber, mobileNo);
        type(register, R.id.register_password, password);
        type(register, R.id.register_confirmPwd, confirm);
        EditText dateOfBirth = register.findViewById(R.id.register_dateOfBirth);
        // Each digit is appended on its own, as typing would add it, so the field's formatting
        // inserts the hyphens: 01011990 ends as 01-01-1990.
        for (char digit : dateDigits.toCharArray()) {
            dateOfBirth.append(String.valueOf(digit));
        }
        return register;
    }

    private static void accept(RegisterActivity register) {
        ((CheckBox) register.findViewById(R.id.terms_checkbox)).setChecked(true);
        click(register, R.id.register_register);
    }

    @Test
    public void registerWithTheOtpCreatesTheAccountAndLogsIn() {
        RegisterActivity register = fill("Meera Nair", "meera@example.com", "9000000001", "pass1234", "pass1234", "01011990");
        assertEquals("01-01-1990", text(register, R.id.register_dateOfBirth));
        accept(register);
        RegisterOTPActivity otp = follow(RegisterOTPActivity.class);
        assertEquals("sent to +91-9000000001", text(otp, R.id.otp_message2));

        // The OTP is read before and after a resend. Only if the resend changed it is the old one
        // tried, and it must then be refused.
        String first = server.account.otps.get("9000000001");
        click(otp, R.id.otp_resendMessage2);
        waitForToast("OTP sent successfully");
        String second = server.account.otps.get("9000000001");
        if (!first.equals(second)) {
            typeOtp(otp, first);
            click(otp, R.id.otp_submit);
            waitForToast("Invalid OTP");
        }
        // The latest OTP completes the sign-up.
        typeOtp(otp, second);
        click(otp, R.id.otp_submit);
        Intent map = next(MapsActivity.class);
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The new account is user 3 on the server, and its name, date of birth and password are
        // stored as typed.
        JsonObject user = server.users.get(3L);
        assertEquals("Meera Nair", user.get("displayName").getAsString());
        assertEquals("01-01-1990", user.get("dateOfBirth").getAsString());
        assertEquals("pass1234", user.get("password").getAsString());
        assertEquals(3, prefs().getLong("telneren_userId", 0));
        assertNotNull(prefs().getString("telneren_authToken", null));
        assertEquals("meera@example.com", prefs().getString("telneren_email", null));
        // The new user has no ID proof yet: the map must ask for one.
        assertTrue(prefs().getBoolean("verificationRequired", false));
    }

    @Test
    public void registerWithLocationOffGoesToTheGateAndBackToLogin() {
        // With location off, finishing the OTP must open the location gate instead of the map.
        location(false);
        accept(fill("Meera Nair", "meera@example.com", "9000000001", "pass1234", "pass1234", "01011990"));
        RegisterOTPActivity otp = follow(RegisterOTPActivity.class);
        typeOtp(otp, server.account.otps.get("9000000001"));
        click(otp, R.id.otp_submit);
        LocationActivity gate = follow(LocationActivity.class);
        // The OTP screen stays behind the gate: its loader must be gone.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Backing out of the gate must lead to login, with a toast asking to turn location on.
        gate.onBackPressed();
        next(LoginActivity.class);
        waitForToast("Please turn on location services and try again");
    }

    /** Registers Meera with the OTP the server sent. */
    private void registerWithTheOtp() {
        accept(fill("Meera Nair", "meera@example.com", "9000000001", "pass1234", "pass1234", "01011990"));
        RegisterOTPActivity otp = follow(RegisterOTPActivity.class);
        typeOtp(otp, server.account.otps.get("9000000001"));
        click(otp, R.id.otp_submit);
    }

    // A gateway's error page in place of the server's answer, to the sign-up or to the login after
    // it: the generic error, no crash.
    @Test
    public void gatewayPageOnSignUpShowsTheGenericError() {
        // The sign-up POST gets a gateway error page instead of the server's reply.
        Backend.gatewayPage("POST", "/token/telneren/users");
        registerWithTheOtp();
        waitForToast("Internal server error");
    }

    @Test
    public void gatewayPageOnTheLoginAfterSignUpShowsTheGenericError() {
        open(LoginActivity.class);
        Backend.gatewayPage("POST", "/token/telneren/login");
        // The sign-up goes through, since user 3 exists afterwards, while the login POST that
        // follows gets the gateway page.
        registerWithTheOtp();
        waitForToast("Internal server error");
        assertNotNull(server.users.get(3L));
    }

    @Test
    public void formRulesAreCheckedBeforeAnyOtp() {
        // Dates are built from the current year. year-10 is under the 14-year minimum. 3113 gives
        // day 31 of month 13, which is not a date. year+1 is in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Every field is wrong at once: a digit in the name, an email with no dot after the @,
        // nine digits and unequal passwords. All errors must show together.
        RegisterActivity register = fill("Meera2", "meera@example", "900000000", "pass1234", "pass4321", "0101" + (year - 10));
        accept(register);
        assertEquals("Numeric and special charecters not allowed", error(register, R.id.register_name).toString());
        assertEquals("Invalid email", error(register, R.id.register_email).toString());
        assertEquals("Invalid mobile number", error(register, R.id.register_mobileNumber).toString());
        assertEquals("Password and Confirm password do not match", error(register, R.id.register_confirmPwd).toString());
        assertEquals("Age restricted to minimum 14 years", error(register, R.id.register_dateOfBirth).toString());

        register = fill("Meera Nair", "meera@example.com", "9000000001", "pass1234", "pass1234", "3113" + (year - 20));
        accept(register);
        assertEquals("Enter valid date", error(register, R.id.register_dateOfBirth).toString());
        type(register, R.id.register_dateOfBirth, "01-01-" + (year + 1));
        accept(register);
        assertEquals("Invalid date of birth", error(register, R.id.register_dateOfBirth).toString());

        type(register, R.id.register_dateOfBirth, "01-01-1990");
        ((CheckBox) register.findViewById(R.id.terms_checkbox)).setChecked(false);
        click(register, R.id.register_register);
        waitForToast("Please accept the terms and conditions");
        assertTrue(server.account.otps.isEmpty());
    }

    @Test
    public void serverRefusesAKnownNumber() {
        // A number that is already registered is refused by the server on the mobile field. No OTP
        // is sent for it and no token is stored.
        RegisterActivity register = fill("Asha Rao", "asha2@example.com", "9876543210", "pass1234", "pass1234", "01011990");
        accept(register);
        Backend.waitFor(() -> error(register, R.id.register_mobileNumber) != null);
        assertEquals("Mobile number already registered", error(register, R.id.register_mobileNumber).toString());
        assertFalse(server.account.otps.containsKey("9876543210"));
        assertNull(prefs().getString("telneren_authToken", null));

        // The terms link on the form opens the terms screen.
        click(register, R.id.terms_conditions);
        next(TermsActivity.class);
    }
}
