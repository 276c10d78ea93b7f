/*
 * Retrofit call that fetches the support issues for one user id, authorized by the session token
 * header.
 */
package in.net.telneren.client;

import in.net.telneren.domain.CustomerSupportDomain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface IssueClient {

    @GET("/telneren/issues/{userId}")
    Call<CustomerSupportDomain> getIssues(@Path("userId") long userId,
                                          @Header("RequestAuthorization") final String token);
}
