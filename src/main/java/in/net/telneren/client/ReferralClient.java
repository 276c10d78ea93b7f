/*
 * Saves a referral code for a user and reads back the saved one. Both calls use the same path,
 * with POST writing and GET reading, and both are parsed into ReferralDomain.
 */
package in.net.telneren.client;

import in.net.telneren.domain.ReferralDomain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ReferralClient {

    @POST("/telneren/user-referral/{userId}")
    Call<ReferralDomain> saveReferralCode(@Path("userId") long userId,
                                                @Query("referralCode") String referralCode,
                                                @Header("RequestAuthorization") String accessToken );

    @GET("/telneren/user-referral/{userId}")
    Call<ReferralDomain> getReferralCodeSaved(@Path("userId") long userId,
                                                @Header("RequestAuthorization") String accessToken );

}
