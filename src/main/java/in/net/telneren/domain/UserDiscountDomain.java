/*
 * Links a user to a discount and tracks its remaining uses and its own id, through plain getters
 * and setters with no checks.
 */
package in.net.telneren.domain;

public class UserDiscountDomain {

    private long userId;
    private DiscountDomain discount;
    /**
     * remainingUses has no lower bound here, so a caller that keeps decrementing it can drive it
     * below 0.
     */
    private int remainingUses;
    private long userDiscountId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public DiscountDomain getDiscount() {
        return discount;
    }

    public void setDiscount(DiscountDomain discount) {
        this.discount = discount;
    }

    public int getRemainingUses() {
        return remainingUses;
    }

    public void setRemainingUses(int remainingUses) {
        this.remainingUses = remainingUses;
    }

    public long getUserDiscountId() {
        return userDiscountId;
    }

    public void setUserDiscountId(long userDiscountId) {
        this.userDiscountId = userDiscountId;
    }

}
