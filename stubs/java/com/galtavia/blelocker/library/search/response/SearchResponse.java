// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): search callbacks.
package com.galtavia.blelocker.library.search.response;

import com.galtavia.blelocker.library.search.SearchResult;

public interface SearchResponse {

    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
