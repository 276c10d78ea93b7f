// Stand-in for BluetoothKit's SearchResponse (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {

    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    /**
     * The search ran its full time.
     */
    void onSearchStopped();

    /**
     * The search was stopped early (stopSearch) or could not run.
     */
    void onSearchCanceled();
}
