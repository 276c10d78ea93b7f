/*
 * Declares the Retrofit endpoints for a user's payments: a status update by payment id, the
 * payment history, and two refund actions keyed by user id. Each method only builds a Call,
 * nothing is sent until it is executed or enqueued, and the access token goes out unchanged as the
 * RequestAuthorization header.
 */
package in.net.telneren.client;

import in.net.telneren.domain.PaymentHistoryDomain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface PaymentClient {

    @PUT("/telneren/payments/{paymentId}/updateStatus")
    Call<Object> updatePaymentStatus(@Path("paymentId") long paymentId,
                                       @Header("RequestAuthorization") String accessToken );

    @GET("/telneren/payments/{userId}/paymentHistory")
    Call<PaymentHistoryDomain> getUserPaymentHistory(@Path("userId") long userId,
                                                        @Header("RequestAuthorization") String accessToken);

    @PATCH("/telneren/payments/updateRefundStatusByUserId/{userId}")
    Call<String> updateRefundStatusByUserId(@Path("userId") long userId,
                                            @Header("RequestAuthorization") String accessToken );
    /**
     * With Void as the result type, any response body is discarded, so success can only be judged
     * from the HTTP status.
     */
    @PUT("/telneren/user-refund/refund-security-deposit/{userId}")
    Call<Void> refundSecurityDeposit(@Path("userId") long userId,
                                       @Header("RequestAuthorization") String accessToken);

}
