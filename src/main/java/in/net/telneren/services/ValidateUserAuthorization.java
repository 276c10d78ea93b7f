/*
 * Ends an unauthorised session by clearing all stored preferences and opening a fresh login screen
 * in a new task.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import in.net.telneren.activity.LoginActivity;

public class ValidateUserAuthorization {
    /**
     * A public, non-final shared instance that each 401 branch calls directly.
     */
    public static ValidateUserAuthorization instance = new ValidateUserAuthorization ();
    private SharedPreferences sp;

    /**
     * Clears the whole "in.net.telneren" file, so later requests use default user id and token.
     */
    public void navigateLoginUi(Context context,Context applicationContext) {
        sp = applicationContext.getSharedPreferences ("in.net.telneren", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit ();
        Toast.makeText(applicationContext, "Unauthorized access", Toast.LENGTH_SHORT).show();
        editor.clear ().apply ();
        Intent i = new Intent (context, LoginActivity.class);
        // NEW_TASK lets an application context start the activity, and CLEAR_TASK removes the
        // existing back stack.
        i.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        applicationContext.startActivity (i);
    }
}
