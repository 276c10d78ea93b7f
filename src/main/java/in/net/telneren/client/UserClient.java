/*
 * Covers a user's account against the backend: OTP registration, login and password reset, profile
 * edits, subscription, membership and deposit purchases, rides, location, rating, balance and rate
 * chart. Paths under /token are sent without a RequestAuthorization header, unlike every other
 * call here, which passes the token through as that header. Every path starts with a slash, so
 * Retrofit resolves it from the host root and drops any path in the base URL.
 */
package in.net.telneren.client;

import in.net.telneren.domain.AppRatingDomain;
import in.net.telneren.domain.AvailableAndAvailedSubscriptionDomain;
import in.net.telneren.domain.BalanceDomain;
import in.net.telneren.domain.RideDomain;
import in.net.telneren.domain.UserDomain;
import in.net.telneren.domain.UserLocationDomain;
import in.net.telneren.domain.UserPaymentDomain;
import in.net.telneren.domain.UserRateChartDomain;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserClient {

    /**
     * Sends the UserDomain as a JSON body, with otp and androidId as query values in the same
     * request.
     */
    @POST("/token/telneren/users")
    Call<Object> createUser(@Body UserDomain userDomain, @Query("otp") int otp, @Query("androidId") String androidId);

    /**
     * The new-user OTP is keyed by mobile number, while the existing-user OTP, validateOtp and
     * resendtOtp are all keyed by userName.
     */
    @PUT("/token/telneren/register/otp")
    Call<Object> sendtOtpForNewUser(@Query("mobileNumber") String mobileNumber);

    @PUT("/token/telneren/login/otp")
    Call<Object> sendtOtpForExistingUser(@Query("userName") String userName);

    /**
     * This is a GET with the otp in the query string. An int is written in decimal, so 4821 goes
     * out as otp=4821.
     */
    @GET("/token/telneren/validateOtp")
    Call<Object> validateOtp(@Query("userName") String userName, @Query("otp") int otp);

    @PUT("/token/telneren/resendOtp")
    Call<Object> resendtOtp(@Query("userName") String userName);

    /**
     * The new password travels in the query string, not in a body.
     */
    @PUT("/token/telneren/password")
    Call<Object> resetUserPassword(@Query("userName") String userName, @Query("newPassword") String newPassword);

    @GET("/telneren/users/{userId}")
    Call<UserDomain> getUser(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

    /**
     * Display name, gender, email and location each PUT a single query value to their own path.
     * The reply is a raw Object, which Gson turns into maps, lists, strings or doubles.
     */
    @PUT("/telneren/users/{userId}/displayName")
    Call<Object> updateDispalyName(@Path("userId") long userId, @Query("displayName") String displayName,
                                   @Header("RequestAuthorization") String accessToken);

    @PUT("/telneren/users/{userId}/gender")
    Call<Object> updateUserGender(@Path("userId") long userId, @Query("gender") String gender,
                                  @Header("RequestAuthorization") String accessToken);

    @PUT("/telneren/users/{userId}/email")
    Call<Object> updateUserEmail(@Path("userId") long userId, @Query("email") String email,
                                 @Header("RequestAuthorization") String accessToken);

    @PUT("/telneren/users/{userId}/location")
    Call<Object> updateUserLocation(@Path("userId") long userId, @Query("location") String location,
                                    @Header("RequestAuthorization") String accessToken);

    /**
     * Both the old and the new password are query parameters of the PUT, so both appear in the
     * request URL.
     */
    @PUT("/telneren/users/{userId}/password")
    Call<Object> updateUserPassword(@Path("userId") long userId,
                                    @Query("oldPassword") String oldPassword,
                                    @Query("newPassword") String newPassword,
                                    @Header("RequestAuthorization") String accessToken);

    /**
     * Subscriptions share one path: POST saves one from a UserPaymentDomain body, GET returns the
     * available and availed ones together, and DELETE removes one by its subscriptionId query
     * value.
     */
    @POST("/telneren/users/{userId}/subscription")
    Call<String> saveUserSubscriptions(@Path("userId") long userId, @Body UserPaymentDomain userPaymentDomain,
                                              @Header("RequestAuthorization") String accessToken);

    @GET("/telneren/users/{userId}/subscription")
    Call<AvailableAndAvailedSubscriptionDomain> getSubscriptions(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

    @DELETE("/telneren/users/{userId}/subscription")
    Call<String> deleteSubscription(@Path("userId") long userId,
                                       @Query("subscriptionId") long subscriptionId, @Header("RequestAuthorization") String accessToken);

    /**
     * Membership and security deposit saves take the same UserPaymentDomain body as subscriptions,
     * but each returns a BalanceDomain.
     */
    @POST("/telneren/users/{userId}/membership")
    Call<BalanceDomain> saveUserMembership(@Path("userId") long userId, @Body UserPaymentDomain userPaymentDomain,
                                                 @Header("RequestAuthorization") String accessToken);

    @POST("/telneren/users/{userId}/security-deposit")
    Call<BalanceDomain> saveUserSecurityDeposit(@Path("userId") long userId,
                                                @Body UserPaymentDomain userPaymentDomain,
                                                @Header("RequestAuthorization") String accessToken);

    /**
     * Here the user id comes after rides, not directly after users as in the other user paths.
     */
    @GET("/telneren/users/rides/{userId}")
    Call<List<RideDomain>> getUserRides(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

    @GET("/telneren/users/{userId}/location")
    Call<UserLocationDomain> getUserLocation(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

    /**
     * No user id appears in this path. The reply is parsed into the same AppRatingDomain type that
     * was sent.
     */
    @POST("/telneren/users/app-rating")
    Call<AppRatingDomain> saveAppRating(@Body AppRatingDomain appRating, @Header("RequestAuthorization") String accessToken);

    @GET("/telneren/users/{userId}/balance")
    Call<BalanceDomain> getUserBalance(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

    @GET("/telneren/users/{userId}/rate-chart")
    Call<UserRateChartDomain> getRateChartForUser(@Path("userId") long userId, @Header("RequestAuthorization") String accessToken);

}
