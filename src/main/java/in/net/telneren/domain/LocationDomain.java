/*
 * Holds one city name, which can be set and read back through its getter.
 */
package in.net.telneren.domain;

/**
 * The city chosen by the user, sent when mapping the user to a city.
 */
public class LocationDomain {
    private String cityName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
