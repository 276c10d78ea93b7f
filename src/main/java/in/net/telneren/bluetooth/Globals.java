/*
 * Mutable static fields shared across the app; in the code here, only isBleConnected is used,
 * written by the Leouping connect-status listener and read in returnCar.
 */
package in.net.telneren.bluetooth;

/**
 * This is a container for static fields that are
 * global to the entire app
 */
public class Globals {
    public static boolean BLE_INIT = true;
    public static String BLE_ADDRESS = "";
    public static boolean isBleFeature = false;
    public static boolean isBleConnected = false;
    public static String USERNAME = "";
    public static String BLE_NAME = "";
    public static String tempStr = "";
    public static String bikeNo = "";
    public static int bType = 0;
    public static boolean ISLOCALSTATE = false;
}
