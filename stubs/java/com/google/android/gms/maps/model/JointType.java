// Stand-in for the Google Maps SDK's JointType (Play services are not on these machines).
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int BEVEL = 1;

    private JointType() {
    }
}
