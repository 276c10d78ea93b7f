// Stand-in for the mad-location-manager library's ServicesHelper (the library is not served by any
// registry): keeps the listeners its Kalman location service would report to. No such service is
// started in this app, so none of them is ever called.
package mad.location.manager.lib.Services;

import mad.location.manager.lib.Interfaces.LocationServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class ServicesHelper {

    private static final List<LocationServiceInterface> locationServiceInterfaces = new ArrayList<>();

    public static void addLocationServiceInterface(LocationServiceInterface locationServiceInterface) {
        if (!locationServiceInterfaces.contains(locationServiceInterface)) {
            locationServiceInterfaces.add(locationServiceInterface);
        }
    }
}
