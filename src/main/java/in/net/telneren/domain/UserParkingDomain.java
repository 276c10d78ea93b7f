/*
 * Bundles a user's city location text, a list of parkings and two availability flags for escooters
 * and ebicycles. Each field has a plain getter and setter, and nothing ties the flags to the
 * parkings list.
 */
package in.net.telneren.domain;

import java.util.List;

public class UserParkingDomain {
    private String userCityLocation;
    /**
     * The list is null until setParkings is called and is stored and returned by reference.
     */
    private List<ParkingDomain> parkings;
    private boolean escooterAvailable;
    private boolean ebicycleAvailable;

    public List<ParkingDomain> getParkings() {
        return parkings;
    }

    public void setParkings(List<ParkingDomain> parkings) {
        this.parkings = parkings;
    }

    public String getUserCityLocation() {
        return userCityLocation;
    }

    public void setUserCityLocation(String userCityLocation) {
        this.userCityLocation = userCityLocation;
    }

    public boolean isEscooterAvailable() {
        return escooterAvailable;
    }

    public void setEscooterAvailable(boolean escooterAvailable) {
        this.escooterAvailable = escooterAvailable;
    }

    public boolean isEbicycleAvailable() {
        return ebicycleAvailable;
    }

    public void setEbicycleAvailable(boolean ebicycleAvailable) {
        this.ebicycleAvailable = ebicycleAvailable;
    }
}
