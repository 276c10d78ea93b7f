/*
 * Chooses the launcher screen layout and background image from the city saved under "userCity" in
 * the "in.net.telneren" preferences. initLayoutView reads the city, picks a default, Jaipur/Ajmer,
 * custom-background or generic layout, and passes it to the context through
 * CityScreenLayoutListener. setLauncherImage then loads the city's drawable with Glide. Both steps
 * use the city and context stored by initLayoutView, so it must run first on the same instance.
 */
package in.net.telneren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import in.net.telneren.activity.R;

public class CityScreenLauncher {
    private CityScreenLayoutListener cityScreenLayoutListener;
    private Context context;
    private SharedPreferences sp;
    private String city;

    /**
     * Returns a new instance on every call, so the city read by initLayoutView lives only in the
     * instance the caller keeps.
     */
    public static CityScreenLauncher getInstance(){
        return new CityScreenLauncher();
    }

    public void initLayoutView(Context context){
        this.context =  context;
        sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // An unset city reads as the empty string, which counts as the default city.
        city = sp.getString("userCity", "");
        // The context must implement CityScreenLayoutListener, or the cast throws
        // ClassCastException.
        cityScreenLayoutListener = (CityScreenLayoutListener) context;
        if (isDefaultCity(city)){
            cityScreenLayoutListener.setDefaultLayout();
        }else if(city.equals("Jaipur")||city.equals("Ajmer")) {
            cityScreenLayoutListener.setLauncherCityLayout(R.layout.activity_jaipur_ajmer_laucher_city);
        }else {
            // For example, "Jammu" gets the custom-background layout, while "Gwalior" falls
            // through to the generic one.
            if(customLauncherBGRequired()){
                cityScreenLayoutListener.setLauncherCityLayout(R.layout.activity_hoshiarpur_launcher_city);
            }else{
                cityScreenLayoutListener.setLauncherCityLayout(R.layout.activity_launcher_city);
            }
        }
    }

    public void setLauncherImage(ImageView launcherImageLayout){
        // city is null until initLayoutView runs, and a switch on a null String throws
        // NullPointerException. Cities without a case, such as Bengaluru or an empty value, leave
        // the ImageView unchanged.
        switch (city){
            case "Belagavi":
                setAndLoadImage(R.drawable.launcher_belagavi, launcherImageLayout);
                break;
            case "Bhubaneswar":
                setAndLoadImage(R.drawable.launcher_bhubaneswar, launcherImageLayout);
                break;
            case "Diu":
                setAndLoadImage(R.drawable.launcher_diu, launcherImageLayout);
                break;
            case "Gwalior":
                setAndLoadImage(R.drawable.launcher_gwalior, launcherImageLayout);
                break;
            case "Imphal":
                setAndLoadImage(R.drawable.launcher_imphal, launcherImageLayout);
                break;
            case "Jaipur":
                setAndLoadImage(R.drawable.launcher_jaipur, launcherImageLayout);
                break;
            case "Panchkula":
                setAndLoadImage(R.drawable.launcher_panchkula, launcherImageLayout);
                break;
            case "Jammu":
                setAndLoadImage(R.drawable.launcher_jammu, launcherImageLayout);
                break;
            case "Tirupati":
                setAndLoadImage(R.drawable.launcher_tirupati, launcherImageLayout);
                break;
            case "Tumakuru":
                setAndLoadImage(R.drawable.launcher_tumakuru, launcherImageLayout);
                break;
            case "Ajmer":
                setAndLoadImage(R.drawable.launcher_ajmer, launcherImageLayout);
                break;
            case "Hoshiarpur":
                setAndLoadImage(R.drawable.launcher_hoshiarpur, launcherImageLayout);
                break;
            case "Shivamogga":
                setAndLoadImage(R.drawable.launcher_shivamogga, launcherImageLayout);
                break;
            default:
                break;
        }
    }

    public void setAndLoadImage(final int source, final ImageView target){
        // Glide ties the request to the stored context, and DrawableImageViewTarget lets an
        // animated drawable play.
        Glide.with(context)
                .load(source)
                .into(new DrawableImageViewTarget(target));
    }

    public boolean isDefaultCity(String cityName){
        // The matches are exact and case-sensitive, so "bengaluru" would not count.
        return cityName.equals("Bengaluru") || cityName.equals("");
    }

    public boolean customLauncherBGRequired(){
        // Seven cities use the custom-background layout. In initLayoutView, Jaipur and Ajmer are
        // handled before this check is reached.
        return city.equals("Hoshiarpur") || city.equals("Jammu") || city.equals("Diu") || city.equals("Belagavi") || city.equals("Tumakuru")|| city.equals("Imphal") || city.equals("Shivamogga");
    }
}
