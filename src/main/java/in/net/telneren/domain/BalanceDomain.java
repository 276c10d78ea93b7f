/*
 * Carries one user's wallet, promo balance, free-ride, membership and security-deposit figures,
 * plus text notes, as a single record. Only the user id, subscription name, the two notes and the
 * deposit-required flag have setters. Every other field has just a getter, so outside the class it
 * can be filled only by reflection, and otherwise it reads as zero or false.
 */
package in.net.telneren.domain;

public class BalanceDomain {
    private long userId;
    private double balanceAmount;
    private double promoBalance;
    private int freeRides;
    /**
     * Kept apart from freeRides; nothing in this class adds the two together or relates them.
     */
    private int membershipFreeRides;
    private boolean member;
    private long membershipId;
    private double membershipAmount;
    private boolean paidSecurityDeposit;
    private int securityDepositId;
    private double securityDepositAmount;
    /**
     * A separate figure from securityDepositAmount; the class does not compute either one from the
     * other.
     */
    private double securityDepositWalletAmount;
    private String subscriptionName;
    private String walletNote;
    private String securityDepositNote;
    /**
     * Has both a getter and a setter, unlike paidSecurityDeposit, so the two are set independently
     * and never checked against each other here.
     */
    private boolean securityDepositRequired;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * No setter exists for this amount, so it stays 0.0 unless it is written by reflection.
     */
    public double getBalanceAmount() {
        return balanceAmount;
    }
    public double getPromoBalance() {
        return promoBalance;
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

    public boolean isPaidSecurityDeposit() {
        return paidSecurityDeposit;
    }

    public int getSecurityDepositId() {
        return securityDepositId;
    }

    public double getSecurityDepositAmount() {
        return securityDepositAmount;
    }

    public double getSecurityDepositWalletAmount() {
        return securityDepositWalletAmount;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public String getWalletNote() {
        return walletNote;
    }

    public void setWalletNote(String walletNote) {
        this.walletNote = walletNote;
    }

    public String getSecurityDepositNote() {
        return securityDepositNote;
    }

    public void setSecurityDepositNote(String securityDepositNote) {
        this.securityDepositNote = securityDepositNote;
    }

    public boolean isSecurityDepositRequired() {
        return securityDepositRequired;
    }

    public void setSecurityDepositRequired(boolean securityDepositRequired) {
        this.securityDepositRequired = securityDepositRequired;
    }
}
