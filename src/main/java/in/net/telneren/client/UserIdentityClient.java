/*
 * Handles identity records and their proof images. saveUserIdentity posts a record as JSON.
 * saveIdentityProof attaches front and back images, plus a card type, to a given user id and
 * identity id pair in one multipart PUT. getAll fetches the proof types as a string-to-string map.
 */
package in.net.telneren.client;

import in.net.telneren.domain.UserIdentityDomain;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserIdentityClient {

    @POST("/telneren/user-identity")
    Call<UserIdentityDomain> saveUserIdentity(@Body UserIdentityDomain userIdentity,
                                              @Header("RequestAuthorization") String accessToken);

    /**
     * Retrofit skips a null part, so a request carrying only the front page is still sent as
     * multipart.
     */
    @Multipart
    @PUT("/telneren/user-identity/users/{userId}/identities/{identityId}")
    Call<Boolean> saveIdentityProof(@Path("userId") long userId, @Path("identityId") long identityId, @Query("cardType") String cardType, @Part MultipartBody.Part frontPage,
                                    @Part MultipartBody.Part backpage, @Header("RequestAuthorization") String accessToken);

     @GET("/telneren/user-identity/users/id_proof_types")
     Call< Map<String, String>> getAll(@Header("RequestAuthorization") String accessToken);
}
