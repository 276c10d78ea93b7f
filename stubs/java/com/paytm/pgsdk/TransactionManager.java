// Stand-in for the Paytm payment gateway SDK's TransactionManager (the SDK is not served by any registry).
// There is no gateway here, so the user always backs out of the payment page unpaid, unless a
// test's own call to payNextTransaction() says the next transaction is paid.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionManager {

    private static boolean payNext = false;
    private static int transactionCount = 0;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;
    private String showPaymentUrl;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    /**
     * For tests only: the next transaction started is paid in full.
     */
    public static void payNextTransaction() {
        payNext = true;
    }

    public void setShowPaymentUrl(String showPaymentUrl) {
        // Never read here; the Paytm SDK opens its web checkout at this URL.
        this.showPaymentUrl = showPaymentUrl;
    }

    /**
     * The outcome reaches the app through the callback, on the main thread, after this returns.
     */
    public void startTransaction(Activity activity, int requestCode) {
        // Activity and request code are ignored and no checkout opens, unlike the Paytm SDK, which
        // starts its app or web checkout from that activity.
        final boolean paid = payNext;
        payNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onTransactionResponse(paidResponse());
            } else {
                callback.onBackPressedCancelTransaction();
            }
        });
    }

    private Bundle paidResponse() {
        transactionCount++;
        String txnId = "TXN" + System.currentTimeMillis() + transactionCount;
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", "TXN_SUCCESS");
        bundle.putString("RESPCODE", "01");
        bundle.putString("RESPMSG", "Txn Success");
        bundle.putString("MID", order.mid);
        bundle.putString("ORDERID", order.orderId);
        bundle.putString("TXNAMOUNT", order.amount);
        bundle.putString("CURRENCY", "INR");
        bundle.putString("TXNID", txnId);
        bundle.putString("BANKTXNID", "B" + txnId);
        bundle.putString("PAYMENTMODE", "UPI");
        bundle.putString("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(new Date()));
        return bundle;
    }
}
