/*
 * Reports a status string together with the balance, promo balance, free-ride and membership
 * figures that go with it. All eight fields have getters, and none has a setter or a constructor
 * argument. Outside reflection, the object therefore reads as a null status with zero or false
 * values.
 */
package in.net.telneren.domain;

public class PaymentStatusUpdateResponse {
    private String status;
    private double promoBalanceAmount;

    private double balanceAmount;
    private int freeRides;
    private boolean member;
    private long membershipId;
    private double membershipAmount;
    private int membershipFreeRides;

    public double getBalanceAmount() {
        return balanceAmount;
    }

    public String getStatus() {
        return status;
    }

    public double getPromoBalanceAmount() {
        return promoBalanceAmount;
    }

    public int getFreeRides() {
        return freeRides;
    }

    public boolean isMember() {
        return member;
    }

    public long getMembershipId() {
        return membershipId;
    }

    public double getMembershipAmount() {
        return membershipAmount;
    }

    public int getMembershipFreeRides() {
        return membershipFreeRides;
    }
}
