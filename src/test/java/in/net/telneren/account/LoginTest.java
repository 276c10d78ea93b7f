/*
 * Robolectric tests of logging in and of resetting a forgotten password against the stub server,
 * with location on. A login types the number and password and clicks the button. The tests then
 * check the next activity and its flags, the session values in the shared preferences, and the
 * errors shown on fields or as toasts. The reset test reads the OTP the stub server recorded for
 * the number, tries a wrong one and asks for a resend. It then follows the OTP and reset screens
 * back to a login with the new password.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.OtpActivity;
import in.net.telneren.activity.PasswordResetActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

/** J4 log in, J6 forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Returned by Backend.fresh(); kept so the tests can read the OTPs it recorded by mobile
     * number.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        // Location is on, so a successful login is expected to open the map rather than the
        // location gate.
        location(true);
    }

    private static void logIn(LoginActivity login, String mobileNo, String password) {
        type(login, R.id.login_userName, mobileNo);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
    }

    @Test
    public void logInSavesTheSessionAndOpensTheMap() {
        // A leftover rating value stands in for an earlier session, and the login must remove it.
        prefs().edit().putString("telneren_rating_left", "from an earlier session").apply();
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "9876543210", "secret123");
        Intent map = next(MapsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK makes the map the only screen in its task, so back cannot
        // return to the login.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(prefs().getString("telneren_authToken", null));
        // The user id, city and amount come from user 1's record on the server, and the amount is
        // stored as the string "200.0".
        assertEquals(1, prefs().getLong("telneren_userId", 0));
        assertEquals("Bengaluru", prefs().getString("userCity", null));
        assertEquals("200.0", prefs().getString("telneren_amount", null));
        assertNull(prefs().getString("telneren_rating_left", null));
        // After success the number field is emptied.
        assertEquals("", text(login, R.id.login_userName));
    }

    @Test
    public void logInErrorsAreReportedWhereTheCodeShowsThem() {
        LoginActivity login = open(LoginActivity.class);
        // The space makes the number invalid before any request is sent. The empty pair then gives
        // both required-field errors at once.
        logIn(login, "98765 43210", "secret123");
        assertEquals("Invalid mobile number", error(login, R.id.login_userName).toString());
        logIn(login, "", "");
        assertEquals("Mobile number is required", error(login, R.id.login_userName).toString());
        assertEquals("Password is required", error(login, R.id.login_password).toString());

        logIn(login, "9876543210", "wrong");
        // A wrong password is refused by the server, so the error and the cleared password field
        // are waited for together.
        Backend.waitFor(() -> error(login, R.id.login_password) != null && text(login, R.id.login_password).isEmpty());
        assertEquals("Incorrect password", error(login, R.id.login_password).toString());

        // An unknown number gets only a toast: no token is stored and no activity is started.
        logIn(login, "9000000009", "secret123");
        waitForToast("User does not exist, please register");
        assertNull(prefs().getString("telneren_authToken", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordResetsItWithAnOtp() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_userName, "9876543210");
        click(login, R.id.login_forgotPassword);
        OtpActivity otp = follow(OtpActivity.class);
        assertEquals("sent to +91-9876543210", text(otp, R.id.otp_message2));
        // Reads the OTP the server sent for this number from its records.
        String sent = server.account.otps.get("9876543210");

        // Adding 1 modulo 1,000,000 and padding to six digits always gives a different six-digit
        // code: 123456 becomes 123457, and 999999 becomes 000000.
        typeOtp(otp, String.format("%06d", (Integer.parseInt(sent) + 1) % 1_000_000));
        click(otp, R.id.otp_submit);
        waitForToast("Invalid OTP");
        // After the resend, the OTP is read again, since the resend may have replaced the first
        // one.
        click(otp, R.id.otp_resendMessage2);
        waitForToast("OTP sent successfully");
        typeOtp(otp, server.account.otps.get("9876543210"));
        click(otp, R.id.otp_submit);

        PasswordResetActivity reset = follow(PasswordResetActivity.class);
        type(reset, R.id.reset_newPassword, "fresh456");
        // The confirmation differs by one character, so the mismatch is caught on the form before
        // any request.
        type(reset, R.id.reset_confirmPassword, "fresh457");
        click(reset, R.id.reset_savePassword);
        assertEquals("New Password and Confirm New Password do not match", error(reset, R.id.reset_confirmPassword).toString());
        type(reset, R.id.reset_confirmPassword, "fresh456");
        click(reset, R.id.reset_savePassword);
        // Saving opens a new login screen, and the toast confirms the server accepted the new
        // password.
        LoginActivity again = follow(LoginActivity.class);
        waitForToast("Password updated successfully");

        // Only the new password is used here, so the login proves the reset took effect.
        logIn(again, "9876543210", "fresh456");
        next(MapsActivity.class);
    }

    @Test
    public void forgotPasswordNeedsAKnownNumber() {
        LoginActivity login = open(LoginActivity.class);
        // Five digits fail the local check. The unknown ten-digit number passes it and is refused
        // by the server, whose error replaces the one on the same field.
        type(login, R.id.login_userName, "12345");
        click(login, R.id.login_forgotPassword);
        assertEquals("Invalid mobile number", error(login, R.id.login_userName).toString());
        type(login, R.id.login_userName, "9000000009");
        click(login, R.id.login_forgotPassword);
        // Setting the text keeps the error shown before; the server's answer replaces it.
        Backend.waitFor(() -> !"Invalid mobile number".equals(String.valueOf(error(login, R.id.login_userName))));
        assertEquals("User does not exist, please register", error(login, R.id.login_userName).toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
