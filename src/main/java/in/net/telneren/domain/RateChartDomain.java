/*
 * Describes one rate entry: an id, a city id, a vehicle type, an area, an amount with its
 * duration, a security deposit and an initial charge. Every field has a getter and a setter that
 * store and return the value unchanged.
 */
package in.net.telneren.domain;

public class RateChartDomain {
    private long id;
    private long cityId;
    /**
     * Public, unlike the other fields, so it can be read or replaced without getVehicleType and
     * setVehicleType. Both paths reach the same field.
     */
    public VehicleTypeDomain vehicleType;
    private AreaDomain area;
    /**
     * No price is derived here from amount, duration or initialCharge; each is stored exactly as
     * set.
     */
    private double amount;
    private int duration;
    private double securityDeposit;
    private double initialCharge;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public VehicleTypeDomain getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleTypeDomain vehicleType) {
        this.vehicleType = vehicleType;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public AreaDomain getArea() {
        return area;
    }

    public void setArea(AreaDomain area) {
        this.area = area;
    }

    public double getSecurityDeposit() {
        return securityDeposit;
    }

    public void setSecurityDeposit(double securityDeposit) {
        this.securityDeposit = securityDeposit;
    }

    public double getInitialCharge() {
        return initialCharge;
    }

    public void setInitialCharge(double initialCharge) {
        this.initialCharge = initialCharge;
    }
}
