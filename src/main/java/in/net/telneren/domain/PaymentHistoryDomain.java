/*
 * Sorts payment records into three lists by purpose: wallet, subscription and security deposit.
 * Each list has a getter and a setter that store and return the list reference unchanged.
 */
package in.net.telneren.domain;

import java.util.List;

public class PaymentHistoryDomain {
    /**
     * Package-private like its two siblings, so code in this package can reach these lists
     * directly. Each list is null until it is set.
     */
    List<PaymentDomain> paidToWalletDomain;
    List<PaymentDomain> paidForSubscriptionDomain;
    List<PaymentDomain> paidForSecurityDepositDomain;

    public List<PaymentDomain> getPaidToWalletDomain() {
        return paidToWalletDomain;
    }

    public void setPaidToWalletDomain(List<PaymentDomain> paidToWalletDomain) {
        this.paidToWalletDomain = paidToWalletDomain;
    }

    public List<PaymentDomain> getPaidForSubscriptionDomain() {
        return paidForSubscriptionDomain;
    }

    public void setPaidForSubscriptionDomain(List<PaymentDomain> paidForSubscriptionDomain) {
        this.paidForSubscriptionDomain = paidForSubscriptionDomain;
    }

    public List<PaymentDomain> getPaidForSecurityDepositDomain() {
        return paidForSecurityDepositDomain;
    }

    public void setPaidForSecurityDepositDomain(List<PaymentDomain> paidForSecurityDepositDomain) {
        this.paidForSecurityDepositDomain = paidForSecurityDepositDomain;
    }
}
