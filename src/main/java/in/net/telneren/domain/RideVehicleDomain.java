/*
 * Holds a vehicle's lock and Bluetooth details for a ride as a plain data object. Identity and
 * lock-state fields can only be read through getters, while command strings, command lists and the
 * type and company ids can also be replaced through setters. No method checks or derives anything;
 * each accessor reads or writes exactly one field.
 */
package in.net.telneren.domain;

import java.util.List;

public class RideVehicleDomain {

    /**
     * locked, qrCode, vehicleNumber, macId, unlockCode and lockId have getters but no setters, so
     * no method of this class changes them.
     */
    private boolean locked;
    private String qrCode;
    private String vehicleNumber;
    private boolean bluetoothAvailable;
    private String macId;
    private String unlockCode;
    private String lockId;
    private String unlockCommand;
    /**
     * These primitive long ids read 0 when never set, so an unset id looks the same as an id of 0.
     */
    private long companyId;
    private long vehicleTypeId;
    private String bleCkeyCommand;
    private String deviceId;
    /**
     * The three command lists are null until set, and getters and setters pass the same list
     * reference through, so changes made to a returned list show up in this object.
     */
    private List<String> tokenCommands;
    private List<String> eScooterCommands;
    private List<String> telnerenBikeCommands;


    public boolean isLocked() {
        return locked;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAvailable;
    }

    public String getMacId() {
        return macId;
    }

    public String getUnlockCode() {
        return unlockCode;
    }

    public String getLockId() {
        return lockId;
    }

    public String getUnlockCommand() {
        return unlockCommand;
    }

    public void setUnlockCommand(String unlockCommand) {
        this.unlockCommand = unlockCommand;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getBleCkeyCommand() {
        return bleCkeyCommand;
    }

    public void setBleCkeyCommand(String bleCkeyCommand) {
        this.bleCkeyCommand = bleCkeyCommand;
    }

    public List<String> getTokenCommands() {
        return tokenCommands;
    }

    public void setTokenCommands(List<String> tokenCommands) {
        this.tokenCommands = tokenCommands;
    }

    public void setBluetoothAvailable(boolean bluetoothAvailable) {
        this.bluetoothAvailable = bluetoothAvailable;
    }

    public List<String> geteScooterCommands() {
        return eScooterCommands;
    }

    public void seteScooterCommands(List<String> eScooterCommands) {
        this.eScooterCommands = eScooterCommands;
    }

    public List<String> getTelnerenBikeCommands() {
        return telnerenBikeCommands;
    }

    public void setTelnerenBikeCommands(List<String> telnerenBikeCommands) {
        this.telnerenBikeCommands = telnerenBikeCommands;
    }

    public long getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(long vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
