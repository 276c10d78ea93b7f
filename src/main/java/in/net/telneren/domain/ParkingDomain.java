/*
 * Describes one parking spot: its id, coordinates, radius, address, capacity, the set of vehicles
 * there, and separate counts of available cycles, e-bicycles, e-scooters and space. The counts are
 * plain fields, not derived from the set. A caller that changes cycles must also set the counts if
 * the two are to agree. The excluded flag has only a getter.
 */
package in.net.telneren.domain;

import java.util.Set;

public class ParkingDomain {
    private long parkingId;
    private double latitude;
    private double longitude;
    private int maxCycleLimit;
    /**
     * A Set, so duplicate entries collapse according to the elements' equals and hashCode. The
     * setter keeps the caller's set itself rather than a copy.
     */
    private Set<LockStatusDomain> cycles;
    /**
     * Set independently of cycles; nothing here counts the set to produce this number.
     */
    private int availableCycles;
    private int availableEBicycles;
    private int availableEScooters;
    private int avilableParkingSpace;
    /**
     * A float, unlike the double latitude and longitude, and the class applies no conversion to
     * it.
     */
    private float parkingRadius;
    private String address;
    /**
     * No setter exists, so outside the class it can change only by reflection, and otherwise it
     * reads false.
     */
    private boolean excluded;

    public long getParkingId() {
        return parkingId;
    }

    public void setParkingId(long parkingId) {
        this.parkingId = parkingId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getMaxCycleLimit() {
        return maxCycleLimit;
    }

    public void setMaxCycleLimit(int maxCycleLimit) {
        this.maxCycleLimit = maxCycleLimit;
    }

    public Set<LockStatusDomain> getCycles() {
        return cycles;
    }

    public void setCycles(Set<LockStatusDomain> cycles) {
        this.cycles = cycles;
    }

    public int getAvailableCycles() {
        return availableCycles;
    }

    public void setAvailableCycles(int availableCycles) {
        this.availableCycles = availableCycles;
    }

    public int getAvilableParkingSpace() {
        return avilableParkingSpace;
    }

    public void setAvilableParkingSpace(int avilableParkingSpace) {
        this.avilableParkingSpace = avilableParkingSpace;
    }

    public float getParkingRadius() {
        return parkingRadius;
    }

    public void setParkingRadius(float parkingRadius) {
        this.parkingRadius = parkingRadius;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public int getAvailableEScooters() {
        return availableEScooters;
    }

    public void setAvailableEScooters(int availableEScooters) {
        this.availableEScooters = availableEScooters;
    }

    public int getAvailableEBicycles() {
        return availableEBicycles;
    }

    public void setAvailableEBicycles(int availableEBicycles) {
        this.availableEBicycles = availableEBicycles;
    }
}
