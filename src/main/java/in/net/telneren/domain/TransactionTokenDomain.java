/*
 * Holds the fields needed to start one gateway payment. The order and merchant ids, transaction
 * token, callback URL and amount can all be set and read, while vpa, pn and mc have getters only.
 */
package in.net.telneren.domain;

import java.io.Serializable;

/**
 * The gateway order for one payment. It travels to the payment options screen as a Serializable
 * intent extra. vpa, pn and mc are the payee details used for the UPI link.
 */
public class TransactionTokenDomain implements Serializable {
    /**
     * Because the class is Serializable, every field, the token included, is written into the
     * intent with the object.
     */
    private String orderId;
    private String merchantId;
    private String txnToken;
    private String callbackUrl;
    private double amount;
    private String vpa;
    private String pn;
    private String mc;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getTxnToken() {
        return txnToken;
    }

    public void setTxnToken(String txnToken) {
        this.txnToken = txnToken;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getVpa() {
        return vpa;
    }

    public String getPn() {
        return pn;
    }

    public String getMc() {
        return mc;
    }
}
