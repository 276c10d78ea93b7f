/*
 * Bluetooth unlock data. mac can only be written, serverTime and keys can be both set and read,
 * and encryptionKey has a getter but no setter.
 */
package in.net.telneren.domain;

public class LeoupingBluetoothUnlockDomain {

    private String mac;
    private long serverTime;
    private String keys;
    private String encryptionKey;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
