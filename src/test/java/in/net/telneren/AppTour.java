/*
 * A Robolectric test that walks the app from a cold start, through onboarding and login, to the
 * map. Each step shows the current activity, waits for the intent it fires and builds the next
 * activity from that intent, so the app's own screens drive the navigation. Backend supplies the
 * server and the looper waiting. show() records each screen's texts and image, numbered in the
 * order they are visited.
 */
package in.net.telneren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import in.net.telneren.activity.MainActivity;
import in.net.telneren.activity.R;

/**
 * The run command (see README): starts the stand-in server, launches MainActivity as a first run,
 * follows the screens it opens (onboarding, login as the seeded user, the map, the wallet), and
 * prints each screen's visible texts and saves a PNG of it under target/tour/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    /**
     * Relative to the working directory; tour() creates it if it is missing.
     */
    private final File out = new File("target/tour");
    /**
     * Visit counter for file names: the first screen shown, MainActivity, becomes
     * "01-MainActivity".
     */
    private int screens;

    @Test
    public void tour() throws Exception {
        // Runs before any activity is built, so the base URL property is set before app code reads
        // it.
        Backend.fresh();
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Granting these permissions up front keeps system prompts from interrupting the tour. The
        // simulated GPS fix gives the map screen a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf(lm).simulateLocation(here);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity onboarding = follow(main);
        // Skip ends onboarding; the login screen it starts is the next one followed.
        onboarding.findViewById(R.id.skip).performClick();
        Activity login = follow(onboarding);
        ((EditText) login.findViewById(R.id.login_userName)).setText("9876543210");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret123");
        // Login calls the server, so follow keeps running the main looper until the app starts the
        // map after the response.
        login.findViewById(R.id.login_login).performClick();
        Activity map = follow(login);
        show(map);
    }

    /** Shows the screen, then waits for the next one it starts and opens it. */
    private Activity follow(Activity activity) throws Exception {
        show(activity);
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, and the one-element array lets the
        // lambda hand it out. If no screen starts within Backend's 30-second limit, the test
        // fails.
        Backend.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The class is loaded by the name in the intent and built with that same intent, so extras
        // set by the previous screen reach it.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0])
                .setup().get();
    }

    private void show(Activity activity) throws Exception {
        // A condition that is already true makes waitFor idle the main looper once, flushing
        // pending layout and callbacks before the screen is read.
        Backend.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        // createBitmap rejects a zero size, so a view that was never laid out still gets a 1×1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, so texts of its children are
        // not listed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
