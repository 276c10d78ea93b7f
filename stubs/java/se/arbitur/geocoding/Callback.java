// Stand-in for the se.arbitur geocoding library's Callback (the library is not served by any
// registry).
package se.arbitur.geocoding;

import java.io.IOException;

public interface Callback {
    void onResponse(Response response);

    void onFailed(Response response, IOException exception);
}
