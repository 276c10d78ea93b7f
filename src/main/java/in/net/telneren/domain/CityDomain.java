/*
 * Holds only a name, read through its one getter.
 */
package in.net.telneren.domain;

/**
 * One city of the operational-city list.
 */
public class CityDomain {
    private String cityName;

    public String getCityName() {
        return cityName;
    }
}
