/*
 * Retrofit login call: the user name and password travel as query parameters, and the login domain
 * JSON is a form-encoded field, the one @Field that @FormUrlEncoded needs.
 */
package in.net.telneren.client;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LoginClient {

    @FormUrlEncoded
    @POST("/token/telneren/login")
    Call<Object> authenticateUser(@Query("userName") String userName,
                                  @Query("password") String password,
                                  @Field("loginDomain") String loginDomainJson);
}
