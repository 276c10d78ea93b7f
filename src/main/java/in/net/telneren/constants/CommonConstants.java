/*
 * Holds the backend base URL, read once at class load from the telneren.baseURL system property,
 * falling back to a default.
 */
package in.net.telneren.constants;

public class CommonConstants {
    public static final String baseURL = System.getProperty("telneren.baseURL", "https://prod-service.rideapp.example");
}
