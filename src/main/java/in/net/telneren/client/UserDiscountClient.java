/*
 * Reads a user's discounts, either all of them or those listed for payments, and checks a promo
 * code against that user.
 */
package in.net.telneren.client;

import in.net.telneren.domain.UserDiscountDomain;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserDiscountClient {

    @GET("/telneren/user-discounts/{userId}")
    Call<List<UserDiscountDomain>> getUserDiscounts(@Path("userId") long userId,
                                            @Header("RequestAuthorization") String accessToken);

    /**
     * A null promoCode is left out of the URL. The reply is untyped, so Gson yields a map, list,
     * string, number or boolean depending on the body.
     */
    @GET("/telneren/user-discounts/{userId}/validate")
    Call<Object> validatePromoCode(@Path("userId") long userId,
                                                                              @Query("promoCode") String promoCode,
                                                                              @Header("RequestAuthorization") String accessToken);
    @GET("/telneren/user-discounts/payment/{userId}")
    Call<List<UserDiscountDomain>> getUserPaymentDiscounts(@Path("userId") long userId,
                                                                 @Header("RequestAuthorization") String accessToken);

}
