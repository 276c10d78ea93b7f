/*
 * Gathers a vehicle's rate and duration, company and type ids, membership and deposit flags,
 * Bluetooth availability, identifiers and unlock data, a rate note and its maintenance state in
 * one record. Most fields have a getter and a setter. paidSecurityDeposit, lockId and unlockCode
 * have only getters, so outside reflection they read as false and null.
 */
package in.net.telneren.domain;

public class RideRateChartDomain {
    /**
     * A double paired with the int duration; no per-unit price is derived from the two here.
     */
    private double rideRate;
    private int duration;
    private long companyId;
    private long vehicleTypeId;
    private boolean paidSecurityDeposit;
    private boolean member;
    /**
     * The class does not tie this flag to macId, so macId can hold a value while this is false.
     */
    private boolean bluetoothAvailable;
    private String macId;
    private String qrCode;
    private String lockId;
    private String unlockCode;
    private String vehicleNumber;
    private String deviceId;
    private String rateNote;
    /**
     * A nested object stored by reference. It is null until setMaintenanceDomain runs, so
     * getMaintenanceDomain can return null.
     */
    private MaintenanceDomain maintenanceDomain;

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public double getRideRate() {
        return rideRate;
    }

    public void setRideRate(double rideRate) {
        this.rideRate = rideRate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isPaidSecurityDeposit() {
        return paidSecurityDeposit;
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAvailable;
    }

    public void setBluetoothAvailable(boolean bluetoothAvailable) {
        this.bluetoothAvailable = bluetoothAvailable;
    }

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public String getLockId() {
        return lockId;
    }

    /**
     * Read-only like lockId, since nothing in the class assigns it; it stays null unless it is
     * written by reflection.
     */
    public String getUnlockCode() {
        return unlockCode;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public MaintenanceDomain getMaintenanceDomain() {
        return maintenanceDomain;
    }

    public void setMaintenanceDomain(MaintenanceDomain maintenanceDomain) {
        this.maintenanceDomain = maintenanceDomain;
    }

    public String getRateNote() {
        return rateNote;
    }

    public void setRateNote(String rateNote) {
        this.rateNote = rateNote;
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
