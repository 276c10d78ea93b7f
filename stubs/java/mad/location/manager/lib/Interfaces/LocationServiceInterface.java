// Stand-in for the mad-location-manager library's LocationServiceInterface (the library is not
// served by any registry).
package mad.location.manager.lib.Interfaces;

import android.location.Location;

public interface LocationServiceInterface {
    void locationChanged(Location location);
}
