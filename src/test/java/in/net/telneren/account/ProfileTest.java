/*
 * Robolectric tests of the profile screen, the password change, logging out and an expired
 * session, each starting with user 1 signed in and an email stored locally. The tests edit fields
 * on screen and check both the stub server's user record and the shared preferences. Saving the
 * name or the email restarts the profile, so the tests follow the newly started instance. The city
 * and gender dialog fragments are looked up by tag and waited for until their views exist. Other
 * tests simulate a gallery pick, a gateway error page, a reply that arrives after recreation, and
 * revoked tokens.
 */
package in.net.telneren.account;

import static in.net.telneren.account.Screens.app;
import static in.net.telneren.account.Screens.click;
import static in.net.telneren.account.Screens.error;
import static in.net.telneren.account.Screens.follow;
import static in.net.telneren.account.Screens.location;
import static in.net.telneren.account.Screens.next;
import static in.net.telneren.account.Screens.open;
import static in.net.telneren.account.Screens.prefs;
import static in.net.telneren.account.Screens.text;
import static in.net.telneren.account.Screens.type;
import static in.net.telneren.account.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import in.net.telneren.Backend;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.PasswordChangeActivity;
import in.net.telneren.activity.ProfileActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

/** J8 profile, J9 change password, J10 log out, J11 session expiry. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Returned by Backend.fresh(); its users map, keyed by id, is read after each save.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        location(true);
        Backend.signIn(1);
        // Set after signIn, and the profile's email field is then asserted to show this stored
        // value.
        prefs().edit().putString("telneren_email", "asha@example.com").apply();
    }

    private static DialogFragment dialog(ProfileActivity profile, String tag) {
        // The one-element array lets the lambda hand out the fragment it found. The wait ends only
        // when a fragment is added under the tag and its view exists, because callers call
        // findViewById on getView() at once.
        DialogFragment[] dialog = new DialogFragment[1];
        Backend.waitFor(() -> (dialog[0] = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getView() != null);
        return dialog[0];
    }

    @Test
    public void profileShowsTheUserAndSavesNameAndEmail() {
        ProfileActivity profile = open(ProfileActivity.class);
        assertEquals("Asha Rao", text(profile, R.id.profile_name));
        assertEquals("asha@example.com", text(profile, R.id.profile_email));
        assertEquals("9876543210", text(profile, R.id.profile_mobileno));
        assertEquals("******", text(profile, R.id.profile_password));
        assertEquals("Bengaluru", text(profile, R.id.userCity));
        assertEquals("Female", text(profile, R.id.profile_gender));

        // A digit in the name is refused on the form, with an error on the field and no save.
        click(profile, R.id.profile_editname);
        type(profile, R.id.profile_name, "Asha2");
        click(profile, R.id.profile_savename);
        assertEquals("Numeric and special charecters not allowed", error(profile, R.id.profile_name).toString());
        click(profile, R.id.profile_editname);
        type(profile, R.id.profile_name, "Asha R Rao");
        click(profile, R.id.profile_savename);
        // A valid name restarts the profile, so follow picks up the new instance. The toast, the
        // server record and the shown name all confirm the save.
        profile = follow(ProfileActivity.class);
        waitForToast("Name updated successfully");
        assertEquals("Asha R Rao", server.users.get(1L).get("displayName").getAsString());
        assertEquals("Asha R Rao", text(profile, R.id.profile_name));

        // profile was reassigned above, so it is not effectively final. This copy is, which lets
        // the wait lambda below capture it.
        ProfileActivity edited = profile;
        click(edited, R.id.profile_editemail);
        type(edited, R.id.profile_email, "ravi@example.com");
        click(edited, R.id.profile_savemail);
        // The server refuses this email, and its error arrives after the request, so it is waited
        // for.
        Backend.waitFor(() -> error(edited, R.id.profile_email) != null);
        assertEquals("Email already registered", error(edited, R.id.profile_email).toString());
        type(edited, R.id.profile_email, "asha.rao@example.com");
        click(edited, R.id.profile_savemail);
        // The accepted email restarts the screen as well, and is written both to the server record
        // and to telneren_email.
        follow(ProfileActivity.class);
        assertEquals("asha.rao@example.com", server.users.get(1L).get("email").getAsString());
        assertEquals("asha.rao@example.com", prefs().getString("telneren_email", null));
    }

    @Test
    public void cityAndGenderArePickedInTheirDialogs() {
        ProfileActivity profile = open(ProfileActivity.class);
        click(profile, R.id.profile_editcity);
        // The city dialog is tagged fragment_edit_name. Its spinner gets its adapter later, so the
        // adapter is waited for.
        DialogFragment cities = dialog(profile, "fragment_edit_name");
        Spinner spinner = cities.getView().findViewById(R.id.city);
        Backend.waitFor(() -> spinner.getAdapter() != null);
        // Three cities are listed with the current one preselected. Selection 1 is expected to be
        // Jaipur, as the wait below shows.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Bengaluru", spinner.getSelectedItem());
        spinner.setSelection(1);
        cities.getView().findViewById(R.id.okLocation).performClick();
        // The shown city changes only after the server answers, so it is polled. Then the server's
        // city and the userCity preference must agree.
        Backend.waitFor(() -> text(profile, R.id.userCity).equals("Jaipur"));
        assertEquals("Jaipur", server.users.get(1L).get("city").getAsString());
        assertEquals("Jaipur", prefs().getString("userCity", null));

        click(profile, R.id.profile_editgender);
        DialogFragment genders = dialog(profile, "edit_gender");
        // Picking male and pressing OK sends the gender. The shown text, the server record and
        // userGender must all read Male.
        genders.getView().findViewById(R.id.male).performClick();
        genders.getView().findViewById(R.id.ok_gender_dialog).performClick();
        Backend.waitFor(() -> text(profile, R.id.profile_gender).equals("Male"));
        assertEquals("Male", server.users.get(1L).get("gender").getAsString());
        assertEquals("Male", prefs().getString("userGender", null));
    }

    // The gender is saved even when the server answers after the screen was recreated (rotated).
    @Test
    public void genderAnsweredAfterRecreationIsSaved() {
        // An ActivityController is built instead of using open, so the test can recreate the
        // activity.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        click(profile.get(), R.id.profile_editgender);
        DialogFragment genders = dialog(profile.get(), "edit_gender");
        genders.getView().findViewById(R.id.male).performClick();
        // The reply to the gender PUT is passed with the OK click and the recreation, so the reply
        // is handled once the screen has been rebuilt. The userGender preference must still become
        // Male.
        Backend.answerAfter("PUT", "/telneren/users/{userId}/gender", new StubServer.Reply(200, new JsonObject()),
                genders.getView().findViewById(R.id.ok_gender_dialog)::performClick, profile::recreate);
        Backend.waitFor(() -> "Male".equals(prefs().getString("userGender", null)));
    }

    @Test
    public void photoPickedFromTheGalleryIsShown() throws Exception {
        // Storage permission is granted up front, so the image button is expected to start the
        // gallery pick directly.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = open(ProfileActivity.class);
        ImageView image = profile.findViewById(R.id.profile_image);
        // Kept so the checks below can tell, by identity, whether the drawable was replaced.
        Drawable placeholder = image.getDrawable();
        click(profile, R.id.imageButton);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        File picked = new File(app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 1224 by 816 JPEG is written to the cache, giving the screen an image to
            // decode and copy.
            Bitmap.createBitmap(1224, 816, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A plain file where the photo folder should be: the copy cannot be written.
        File blocked = new File(Environment.getExternalStorageDirectory(), "MyFolder");
        // The single | evaluates both sides, so createNewFile runs even when mkdirs finds the
        // folders already there; the check passes if either call created something.
        assertTrue(blocked.getParentFile().mkdirs() | blocked.createNewFile());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast("Unable to save the photo");
        // A failed copy stores no photo path and leaves the very same placeholder drawable.
        assertNull(prefs().getString("telneren_profilePhoto", null));
        assertSame(placeholder, image.getDrawable());

        // With the blocking file removed, the same pick must now succeed.
        assertTrue(blocked.delete());
        click(profile, R.id.imageButton);
        pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The stored telneren_profilePhoto path must name an existing file in a folder named
        // Images, and the view must now show a different, bitmap drawable.
        File saved = new File(prefs().getString("telneren_profilePhoto", null));
        assertTrue(saved.isFile());
        assertEquals("Images", saved.getParentFile().getName());
        assertNotSame(placeholder, image.getDrawable());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogsInAgain() {
        PasswordChangeActivity change = open(PasswordChangeActivity.class);
        type(change, R.id.password_oldPassword, "secret123");
        type(change, R.id.password_newPassword, "secret123");
        type(change, R.id.password_confirmPassword, "secret123");
        click(change, R.id.password_savePassword);
        // A new password equal to the old one is refused on the form, with the error on the
        // new-password field.
        assertEquals("No changes made to update", error(change, R.id.password_newPassword).toString());

        type(change, R.id.password_oldPassword, "guess");
        type(change, R.id.password_newPassword, "better789");
        type(change, R.id.password_confirmPassword, "better789");
        // Shown, the new password stays a text field.
        click(change, R.id.show_password_lay);
        EditText shown = change.findViewById(R.id.password_newPassword);
        // The input type also carries variation flags, so only the class bits are compared. Shown,
        // the class must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, shown.getInputType() & InputType.TYPE_MASK_CLASS);
        click(change, R.id.password_savePassword);
        // The wrong old password is refused by the server, so its error is waited for.
        Backend.waitFor(() -> error(change, R.id.password_oldPassword) != null);
        assertEquals("Old password is incorrect", error(change, R.id.password_oldPassword).toString());

        type(change, R.id.password_oldPassword, "secret123");
        click(change, R.id.password_savePassword);
        // A successful change ends the session: login opens, a toast confirms, and the auth token
        // is removed from the preferences.
        LoginActivity login = follow(LoginActivity.class);
        waitForToast("Password updated successfully");
        assertNull(prefs().getString("telneren_authToken", null));

        // The fresh login accepts only the new password, which proves the change reached the
        // server.
        type(login, R.id.login_userName, "9876543210");
        type(login, R.id.login_password, "better789");
        click(login, R.id.login_login);
        next(MapsActivity.class);
    }

    // A gateway's error page in place of the server's answer: the generic error, no crash.
    @Test
    public void gatewayPageOnPasswordChangeShowsTheGenericError() {
        // Set before the screen opens, so the password PUT gets a gateway error page instead of
        // the server's answer.
        Backend.gatewayPage("PUT", "/telneren/users/{userId}/password");
        PasswordChangeActivity change = open(PasswordChangeActivity.class);
        type(change, R.id.password_oldPassword, "secret123");
        type(change, R.id.password_newPassword, "better789");
        type(change, R.id.password_confirmPassword, "better789");
        click(change, R.id.password_savePassword);
        waitForToast("Internal server error");
    }

    @Test
    public void anExpiredSessionLeadsToLogin() {
        ProfileActivity profile = open(ProfileActivity.class);
        // With user 1's tokens revoked, the next request is unauthorized. The name save must then
        // open login with a cleared task and show a toast. It must also empty the preferences and
        // leave the name unchanged on the server.
        server.revokeTokens(1);
        click(profile, R.id.profile_editname);
        type(profile, R.id.profile_name, "Asha R Rao");
        click(profile, R.id.profile_savename);
        Intent login = next(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitForToast("Unauthorized access");
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("Asha Rao", server.users.get(1L).get("displayName").getAsString());
    }

    @Test
    public void logOutFromTheDrawerEndsTheSession() throws Exception {
        // The token is read before logging out, so the request at the end can check that the
        // server no longer accepts it.
        String token = prefs().getString("telneren_authToken", null);
        MapsActivity map = open(MapsActivity.class);
        click(map, R.id.sign_out);
        // The confirmation is the latest dialog shown, and its positive button performs the
        // logout.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.positiveBtn).performClick();
        Intent[] login = new Intent[1];
        // The login intent is taken from the application, not from the map activity, and polled
        // until one for LoginActivity appears.
        Backend.waitFor(() -> (login[0] = shadowOf(app()).getNextStartedActivity()) != null && login[0].getComponent() != null
                && login[0].getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertTrue((login[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitForToast("You are now signed out");
        assertTrue(prefs().getAll().isEmpty());

        // A direct request with the old token in the RequestAuthorization header must get 401 from
        // the server at telneren.baseURL.
        HttpURLConnection user = (HttpURLConnection) new URL(System.getProperty("telneren.baseURL") + "/telneren/users/1").openConnection();
        user.setRequestProperty("RequestAuthorization", "telnerenAuthToken " + token);
        assertEquals(401, user.getResponseCode());
    }
}
