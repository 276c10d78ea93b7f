/*
 * Retrofit call that logs out the given user id using the session token.
 */
package in.net.telneren.client;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface LogoutClient {

    @PUT("/telneren/logout/{userId}")
    Call<Object> userLogout(@Path("userId") long userId, @Header("RequestAuthorization") String token);
}
