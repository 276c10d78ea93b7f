// Stand-in for the Places SDK's AutocompleteActivity (the SDK needs Google's servers and Play
// services, which these machines lack): a search field whose text, on the keyboard's search or
// enter key, is resolved with android.location.Geocoder into the place returned.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchText = new EditText(this);
        searchText.setSingleLine(true);
        searchText.setHint("Search");
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                search(view.getText().toString().trim());
                return true;
            }
            return false;
        });
        setContentView(searchText);
    }

    /**
     * The first match is returned. With no match the screen stays, as the real one does with no
     * predictions; a geocoder failure ends it with RESULT_ERROR.
     */
    private void search(String query) {
        // Only the top geocoder match is asked for; the real screen lists predictions as the user
        // types and lets them pick one.
        new Geocoder(this, Locale.getDefault()).getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                runOnUiThread(() -> {
                    if (addresses.isEmpty() || !addresses.get(0).hasLatitude() || !addresses.get(0).hasLongitude()) {
                        searchText.setError("No results");
                        return;
                    }
                    Address address = addresses.get(0);
                    Intent data = new Intent();
                    ArrayList<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
                    // Only latitude and longitude are sent back, where the real screen also
                    // returns ID and NAME when they are asked for.
                    if (fields != null && fields.contains(Place.Field.LAT_LNG.name())) {
                        data.putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude());
                        data.putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude());
                    }
                    setResult(RESULT_OK, data);
                    finish();
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    Intent data = new Intent()
                            .putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.ERROR)
                            .putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, errorMessage);
                    setResult(RESULT_ERROR, data);
                    finish();
                });
            }
        });
    }
}
