/*
 * Shows a city-specific launcher screen, then closes itself about 2.5 seconds after creation. The
 * CityScreenLauncher singleton receives this activity as its layout listener. The screen's content
 * is set only when setLauncherCityLayout is called back, which also passes the icon view back to
 * the launcher.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.R;
import in.net.telneren.utils.CityScreenLauncher;
import in.net.telneren.utils.CityScreenLayoutListener;

import java.util.Timer;
import java.util.TimerTask;

public class CityActivity extends AppCompatActivity implements CityScreenLayoutListener {
    ImageView launcherIcon;
    CityScreenLauncher cityScreenLauncher;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cityScreenLauncher=CityScreenLauncher.getInstance();
        // The content view is not set in onCreate; it is set when the launcher calls
        // setLauncherCityLayout.
        cityScreenLauncher.initLayoutView(this);


        final Timer t = new Timer();
        // This one-shot task fires 2500 ms after onCreate. cancel ends the timer's thread, since
        // the task never runs again.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // when the task active then close the activity
                finish();
                overridePendingTransition(R.anim.godown, R.anim.godown);

                // also stop the timer thread
                t.cancel();
            }
        }, 2500);

    }

    @Override
    public void setLauncherCityLayout(int cityLayoutId) {
        setContentView(cityLayoutId);
        // This lookup must come after setContentView so that it finds the icon in the city layout
        // just set.
        launcherIcon = findViewById(R.id.launcher_icon);
        cityScreenLauncher.setLauncherImage(launcherIcon);
    }

}
