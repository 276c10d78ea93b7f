/*
 * Fixed UUID constants that the Bluetooth code uses to find the service to talk to. They also name
 * the characteristics that commands are written to and that results are read or notified from. The
 * class holds no state.
 */
package in.net.telneren.bluetooth;

import java.util.UUID;

/**
 * GATT services, characteristics and descriptors of the lock types that are driven through
 * android.bluetooth directly.
 */
public class GattAttributes {

    // Omni locks: the first service, or the OBL2 service on newer locks
    public static final UUID UUID_SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    /**
     * The write and read characteristics share the service's base and differ only in the last
     * digits.
     */
    public static final UUID UUID_CHARACTERISTIC_WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID UUID_CHARACTERISTIC_READ = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    /**
     * 00002902 on the Bluetooth base UUID is the standard Client Characteristic Configuration
     * descriptor, which is written to turn notifications on. CONCOX_DESCRIPTOR_UUID has the same
     * value.
     */
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OBL2_SERVICE = UUID.fromString("6e400001-e6ac-a7e7-b1b3-e699bae8d000");
    /**
     * OBL2 follows the same pattern: ...0001 is the service, ...0002 the write characteristic and
     * ...0003 the read characteristic.
     */
    public static final UUID UUID_OBL2_CHARACTERISTIC_WRITE = UUID.fromString("6e400002-e6ac-a7e7-b1b3-e699bae8d000");
    public static final UUID UUID_OBL2_CHARACTERISTIC_READ = UUID.fromString("6e400003-e6ac-a7e7-b1b3-e699bae8d000");

    // Concox locks: notifications arrive on the read characteristic, which carries the client
    // characteristic configuration descriptor
    public static final UUID CONCOX_BLT_SERVER_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID CONCOX_WRITE_DATA_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    public static final UUID CONCOX_READ_DATA_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    public static final UUID CONCOX_CLIENT_CHARACTERISTIC_CONFIG = CONCOX_READ_DATA_UUID;
    public static final UUID CONCOX_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Bounce e-scooters
    public static final UUID BOUNCE_E_SCOOTER_SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    /**
     * These are short 16-bit UUIDs on the Bluetooth base: the service is ffb0, write is ffb1 and
     * read is ffb2.
     */
    public static final UUID BOUNCE_E_SCOOTER_WRITE_DATA_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    public static final UUID BOUNCE_E_SCOOTER_READ_DATA_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
}
