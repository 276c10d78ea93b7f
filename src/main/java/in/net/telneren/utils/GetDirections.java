/*
 * Downloads a directions response in the background, then on the UI thread parses it into encoded
 * polylines and draws each one on the map. The caller's polyline list is shared state: every run
 * removes the previously drawn lines from the map, empties the list and refills it with the new
 * ones, so a later run can clear them again.
 */
package in.net.telneren.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import in.net.telneren.activity.R;

import java.io.IOException;
import java.util.List;

public class GetDirections extends AsyncTask<Object, String, String> {

    List<Polyline> polylines;
    String url,googleDirectionsData;
    GoogleMap mMap;
    LatLng latLng;
    Context applicationContext;

    public GetDirections(List<Polyline> polylines) {
        this.polylines = polylines;
    }

    @Override
    protected String doInBackground(Object... params) {

        // Arguments must arrive in this order and with these types: GoogleMap, request URL string,
        // LatLng, Context; a wrong type throws ClassCastException.
        mMap = (GoogleMap) params[0];
        url = (String) params[1];
        latLng = (LatLng) params[2];
        applicationContext=(Context)params[3];

        DownloadUrl downloadUrl = new DownloadUrl();
        try {
            googleDirectionsData = downloadUrl.readUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return googleDirectionsData;
    }

    @Override
    protected void onPostExecute(String directionsData) {

        DataParser parser = new DataParser();
        String[] directionsList = parser.parseDirections(directionsData);
        // Created on the UI thread in onPostExecute, so the toast posted to it runs on the UI
        // thread even though it is posted from a new thread.
        final Handler handler=new Handler();
        if(directionsList.length == 0)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TelnerenToast.showShort(applicationContext,"No routes found");

                        }
                    });

                }
            }).start();
        }
        // Runs even when no route was found, so an empty result still clears the routes drawn
        // before.
        displayDirection(directionsList);
    }

    public void displayDirection(String[] directionsList) {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();


        for(String polyline :directionsList)
        {
            PolylineOptions options = new PolylineOptions();
            options.color(ContextCompat.getColor(applicationContext, R.color.colorPrimary));
            options.width(8);
            options.jointType(JointType.BEVEL);
            options.addAll(PolyUtil.decode(polyline));
            polylines.add(mMap.addPolyline(options));
        }
    }
}
