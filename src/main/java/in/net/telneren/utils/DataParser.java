/*
 * Pulls the step polylines out of a routing answer, reading only the first route, so a caller can
 * draw that route.
 */
package in.net.telneren.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Directions API answer.
 */
public class DataParser {

    /**
     * Returns the encoded polyline of every step of the first route, leg by leg, in order. Text
     * that is not such an answer, or one with no routes, gives an empty array.
     */
    public String[] parseDirections(String json) {
        List<String> polylines = new ArrayList<>();
        try {
            // A missing key or wrong type anywhere throws JSONException, which empties the list,
            // so the result holds every step or nothing, never part of a route. For two legs of
            // three and two steps, the array holds five strings, with leg one's three first.
            JSONArray routes = new JSONObject(json).getJSONArray("routes");
            if (routes.length() > 0) {
                JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                for (int i = 0; i < legs.length(); i++) {
                    JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
                    for (int j = 0; j < steps.length(); j++) {
                        polylines.add(steps.getJSONObject(j).getJSONObject("polyline").getString("points"));
                    }
                }
            }
        } catch (JSONException e) {
            polylines.clear();
        }
        return polylines.toArray(new String[0]);
    }
}
