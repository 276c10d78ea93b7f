/*
 * Holds a referral code, the code that was used, a claimed flag, a free-ride note and an array of
 * description lines. Each field has a getter and a setter.
 */
package in.net.telneren.domain;

public class ReferralDomain {
    private String freeRideNote;
    private String referralCode;
    /**
     * A boxed Boolean, so it can be null as well as true or false, and unboxing a null value
     * throws NullPointerException.
     */
    private Boolean referralClaimed;
    private String[] referralDescriptions;
    private String referralCodeUsed;

    public Boolean getReferralClaimed() {
        return referralClaimed;
    }

    public void setReferralClaimed(Boolean referralClaimed) {
        this.referralClaimed = referralClaimed;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getReferralCodeUsed() {
        return referralCodeUsed;
    }

    public void setReferralCodeUsed(String referralCodeUsed) {
        this.referralCodeUsed = referralCodeUsed;
    }

    public String getFreeRideNote() {
        return freeRideNote;
    }

    public void setFreeRideNote(String freeRideNote) {
        this.freeRideNote = freeRideNote;
    }

    public String[] getReferralDescriptions() {
        return referralDescriptions;
    }

    /**
     * Takes varargs, so setReferralDescriptions("a", "b") stores a two-element array and a call
     * with no arguments stores an empty one. The array passed in is kept itself, so later writes
     * to it show through the getter.
     */
    public void setReferralDescriptions(String... referralDescriptions) {
        this.referralDescriptions = referralDescriptions;
    }
}
