// Stand-in for the Places SDK's Places (the SDK needs Google's servers and Play services, which
// these machines lack): place search here runs on the device's android.location.Geocoder.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String apiKey) {
        // Both arguments are ignored in this stub; the real SDK keeps the key for its requests.
        initialized = true;
    }
}
