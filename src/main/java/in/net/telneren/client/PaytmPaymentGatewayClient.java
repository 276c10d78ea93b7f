/*
 * Supports both halves of a payment gateway flow. First, a transaction token or a payload is
 * fetched for a user, amount, purchase type and type id. Then the gateway's response map is posted
 * back to one of four endpoints, chosen by what was bought. Both preparation calls take the same
 * four query values, so each describes the same order.
 */
package in.net.telneren.client;

import in.net.telneren.domain.BalanceDomain;
import in.net.telneren.domain.PaymentStatusUpdateResponse;
import in.net.telneren.domain.TransactionTokenDomain;

import java.util.Map;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PaytmPaymentGatewayClient {

    /**
     * The double amount is sent in its Java string form, so 150 goes out as amount=150.0.
     */
    @GET("/telneren/getTxnToken")
    Call<TransactionTokenDomain> getTxnToken(@Query("userId") long userId,
                                             @Query("amount") double amount,
                                             @Query("paymentType") String paymentType,
                                             @Query("paymentTypeId") long paymentTypeId,
                                             @Header("RequestAuthorization") String accessToken);

    /**
     * Gson fills a TreeMap, so the entries come back ordered by key, whatever order the server
     * used.
     */
    @GET("/telneren/getPaytmPayload")
    Call<TreeMap<String, String>> getPaytmPayload(@Query("userId") long userId,
                                             @Query("amount") double amount,
                                             @Query("paymentType") String paymentType,
                                             @Query("paymentTypeId") long paymentTypeId,
                                             @Header("RequestAuthorization") String accessToken);


    /**
     * The gateway response map is sent as a flat JSON object body. A null promoCode is left out of
     * the URL, because Retrofit omits null query values.
     */
    @POST("/telneren/payment")
    Call<PaymentStatusUpdateResponse> createPayment(@Body Map<String, String> paytmResponse,@Query("userId") long userId,@Query("promoCode") String promoCode,
                                   @Header("RequestAuthorization") String accessToken );

    /**
     * The membership, subscription and security deposit endpoints share one shape: the gateway
     * response as the body, with userId and amountByWallet as query values. Only the path and the
     * result type differ.
     */
    @POST("/telneren/payment/membership")
    Call<BalanceDomain> updateMembershipPayment(@Body Map<String, String> paytmResponse,
                                                @Query("userId") long userId,
                                                @Query("amountByWallet") double amountByWallet,
                                                @Header("RequestAuthorization") String accessToken );

    @POST("/telneren/payment/subscribe")
    Call<String> updateSubscriptionPayment(@Body Map<String, String> paytmResponse,
                                                @Query("userId") long userId,
                                                @Query("amountByWallet") double amountByWallet,
                                                @Header("RequestAuthorization") String accessToken );

    @POST("/telneren/payment/security-deposit")
    Call<BalanceDomain> updateSecurityDepositPayment(@Body Map<String, String> paytmResponse,
                                                @Query("userId") long userId,
                                                @Query("amountByWallet") double amountByWallet,
                                                @Header("RequestAuthorization") String accessToken );
}
