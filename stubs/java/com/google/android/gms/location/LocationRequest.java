// Stand-in for Play services' LocationRequest (Play services are not on these machines): how
// often, how far apart and from which sources the fused provider stand-in asks for fixes.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * These fields start at zero, unlike Play services, whose create() sets balanced power
     * accuracy and an hour's interval.
     */
    int priority;
    long interval;
    long fastestInterval;
    float smallestDisplacement;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }
}
