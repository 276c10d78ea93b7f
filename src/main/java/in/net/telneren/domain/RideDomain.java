/*
 * Records one ride: its ids and code, lock status, user, start and end times, source and
 * destination with their parkings, distances, fare figures, discount, tax, free rides used,
 * subscription rides and vehicle details. Only vehicleNumber, companyId and vehicleTypeId have
 * setters. Every other field has only a getter, so outside reflection it reads as null, zero or
 * false. The class computes nothing, so any link between amountPayable, amountPaid, discountAmount
 * and tax is kept by whatever fills it in.
 */
package in.net.telneren.domain;

import java.util.ArrayList;

public class RideDomain {
    private long rideId;
    private String rideCode;
    private LockStatusDomain lockStatus;
    private long userId;
    /**
     * Start and end times are held as strings, and no parsing or comparison happens here.
     * totalRideTime is stored separately rather than derived from them.
     */
    private String startTime;
    private String endTime;
    private String source;
    private String destination;
    private double rideAmount;
    /**
     * Two float distances are kept side by side, and the class does not relate travelDistance to
     * totalDistance.
     */
    private float travelDistance;
    private float totalDistance;
    /**
     * The discount object and discountAmount are separate fields; nothing here reads the amount
     * from the object.
     */
    private DiscountDomain discount;
    /**
     * A primitive, so it reads false unless it is written by reflection.
     */
    private boolean ended;
    private double amountPayable;
    private double amountPaid;
    private String sourceParking;
    private String destinationParking;
    private long totalRideTime;
    private double tax;
    private int freeRidesUsed;
    /**
     * Returned as the stored list itself, so a caller that changes it changes this ride's data.
     */
    private ArrayList<UserSubscriptionRideDomain> userSubscriptionRides;
    private double discountAmount;
    private String vehicleNumber;
    private long companyId;
    private long vehicleTypeId;

    public long getRideId() {
        return rideId;
    }

    public String getRideCode() {
        return rideCode;
    }

    public LockStatusDomain getLockStatus() {
        return lockStatus;
    }

    public long getUserId() {
        return userId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public double getRideAmount() {
        return rideAmount;
    }

    public float getTravelDistance() {
        return travelDistance;
    }

    public DiscountDomain getDiscount() {
        return discount;
    }

    public boolean isEnded() {
        return ended;
    }

    public double getAmountPayable() {
        return amountPayable;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public String getSourceParking() {
        return sourceParking;
    }

    public String getDestinationParking() {
        return destinationParking;
    }

    public long getTotalRideTime() {
        return totalRideTime;
    }

    public double getTax() {
        return tax;
    }

    public int getFreeRidesUsed() {
        return freeRidesUsed;
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    public ArrayList<UserSubscriptionRideDomain> getUserSubscriptionRides() {
        return userSubscriptionRides;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(long vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }
}
