/*
 * Describes a subscription plan (its price, limits, area and vehicle type) together with whether
 * and how the current user holds it. Every field has a plain getter and setter with no validation
 * or derived values, so callers must keep related fields consistent themselves.
 */
package in.net.telneren.domain;

public class SubscriptionDomain {

    private long id;
    private String name;
    /**
     * amount is a primitive double that reads 0.0 when unset, while rateAfter is a boxed Double
     * that stays null when unset, so callers of getRateAfter must handle null before unboxing.
     */
    private double amount;
    private Double rateAfter;
    /**
     * duration, ridesCount and validity are ints that default to 0; no unit or range is enforced
     * here.
     */
    private int duration;
    private int ridesCount;
    private int validity;
    private AreaDomain area;
    /**
     * vehicleType is public, so it can be read or replaced directly as well as through
     * getVehicleType and setVehicleType.
     */
    public VehicleTypeDomain vehicleType;
    private long cityId;
    private boolean subscribed;
    private UserSubscriptionDomain userSubscription;
    private String description;
    private String membershipNote;
    /**
     * subscriptionType is a boxed Integer and may be null; assigning a null getSubscriptionType()
     * to an int throws NullPointerException.
     */
    private Integer subscriptionType;

    public Double getRateAfter() {
        return rateAfter;
    }

    public void setRateAfter(Double rateAfter) {
        this.rateAfter = rateAfter;
    }

    public Integer getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(Integer subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getRidesCount() {
        return ridesCount;
    }

    public void setRidesCount(int ridesCount) {
        this.ridesCount = ridesCount;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public AreaDomain getArea() {
        return area;
    }

    public void setArea(AreaDomain area) {
        this.area = area;
    }

    public VehicleTypeDomain getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleTypeDomain vehicleType) {
        this.vehicleType = vehicleType;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public UserSubscriptionDomain getUserSubscription() {
        return userSubscription;
    }

    public void setUserSubscription(UserSubscriptionDomain userSubscription) {
        this.userSubscription = userSubscription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMembershipNote() {
        return membershipNote;
    }

    public void setMembershipNote(String membershipNote) {
        this.membershipNote = membershipNote;
    }

}
