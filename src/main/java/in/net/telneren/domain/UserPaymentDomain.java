/*
 * A write-only payment record that is set field by field. No getter is shown, so nothing here
 * reads or checks the values it holds.
 */
package in.net.telneren.domain;

/**
 * A purchase paid for (in part) from the wallet. paymentTypeId is the id of the plan or deposit
 * bought; paymentId is 0 when no gateway payment is involved.
 */
public class UserPaymentDomain {
    private long userId;
    private long paymentTypeId;
    private long paymentId;
    /**
     * The wallet share is kept as a double. Zero or negative amounts are not rejected here.
     */
    private double paidByWallet;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setPaymentTypeId(long paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaidByWallet(double paidByWallet) {
        this.paidByWallet = paidByWallet;
    }
}
