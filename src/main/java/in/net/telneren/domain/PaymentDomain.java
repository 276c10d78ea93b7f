/*
 * A read-only payment row. Every field has a getter and none has a setter, so the values,
 * including the status text and membershipName, are only read here.
 */
package in.net.telneren.domain;

/**
 * One payment in the user's history. createdOn is "yyyy-MM-dd HH:mm..." text, at least 16
 * characters long. transactionType 1 marks a payment; other types are refunds.
 */
public class PaymentDomain {
    private long paymentId;
    private double amount;
    private String createdOn;
    private String status;
    private int transactionType;
    private String membershipName;

    public long getPaymentId() {
        return paymentId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getStatus() {
        return status;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public String getMembershipName() {
        return membershipName;
    }
}
