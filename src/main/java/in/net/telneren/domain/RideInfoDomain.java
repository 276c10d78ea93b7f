/*
 * Carries ride details for one vehicle: QR code, vehicle number, time, distance, company and type
 * ids, device and MAC ids, and a locked flag. Every field has a getter and a setter, but the time
 * setter takes a narrower type than the field it writes.
 */
package in.net.telneren.domain;

public class RideInfoDomain {
    private String qrCode;
    private String vehicleNumber;
    private long rideTime;
    private float rideDisatnce;
    private long companyId;
    private long vehicleTypeId;
    private String deviceId;
    private String macId;
    /**
     * A primitive, so it reads false until setLocked runs.
     */
    private boolean locked;

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Takes an int while the field and getRideTime are long. The value widens on assignment, so a
     * time above Integer.MAX_VALUE cannot be passed in here.
     */
    public void setRideTime(int time) {
        this.rideTime = time;
    }
    public String getVehicleNumber(){
        return vehicleNumber;
    }

    public String getQrCode() {
        return qrCode;
    }

    public long getRideTime() {
        return rideTime;
    }

    public float getRideDisatnce() {
        return rideDisatnce;
    }

    public void setRideDisatnce(float rideDisatnce) {
        this.rideDisatnce = rideDisatnce;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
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

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }
}
