// Stand-in for the se.arbitur geocoding library's Result (the library is not served by any
// registry): one place found for the asked point.
package se.arbitur.geocoding;

public class Result {

    private final String formattedAddress;

    Result(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }
}
