// Stand-in for BluetoothKit's SearchResult (BluetoothKit is not served by any registry).
package com.inuker.bluetooth.library.search;

public class SearchResult {

    /**
     * The raw advertising data (scan record) the device sent, or null.
     */
    public byte[] scanRecord;

    /**
     * Lacks BluetoothKit's public device and rssi fields.
     */
    private final String address;
    private final String name;

    public SearchResult(String address, String name, byte[] scanRecord) {
        this.address = address;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
