/*
 * Pairs a battery percentage with a travel range for one e-scooter, as two plain ints that each
 * have a getter and a setter.
 */
package in.net.telneren.domain;

public class BatteryDetailsDomain {
    private int eScooterAvailableBatteryPercentage;
    private int eScooterTravelRange;

    public int geteScooterAvailableBatteryPercentage() {
        return eScooterAvailableBatteryPercentage;
    }

    /**
     * Stores the value exactly as given. No check keeps it within 0 to 100, so a negative or
     * larger number is kept unchanged.
     */
    public void seteScooterAvailableBatteryPercentage(int eScooterAvailableBatteryPercentage) {
        this.eScooterAvailableBatteryPercentage = eScooterAvailableBatteryPercentage;
    }

    public int geteScooterTravelRange() {
        return eScooterTravelRange;
    }

    public void seteScooterTravelRange(int eScooterTravelRange) {
        this.eScooterTravelRange = eScooterTravelRange;
    }
}
