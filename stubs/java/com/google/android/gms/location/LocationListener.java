// Stand-in for Play services' fused LocationListener (Play services are not on these machines).
package com.google.android.gms.location;

import android.location.Location;

import androidx.annotation.NonNull;

public interface LocationListener {
    void onLocationChanged(@NonNull Location location);
}
