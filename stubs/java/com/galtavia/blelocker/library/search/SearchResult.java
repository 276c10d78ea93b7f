// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): a device found by a search.
package com.galtavia.blelocker.library.search;

public class SearchResult {

    private final String address;

    public SearchResult(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
