/*
 * Retrofit call that posts a customer issue as the request body with the session token and returns
 * the saved issue.
 */
package in.net.telneren.client;

import in.net.telneren.domain.CustomerIssueDomain;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CustomerIssueClient {

    @POST("/telneren/customer-issue")
    Call<CustomerIssueDomain> saveCustomerIssue(@Body final CustomerIssueDomain customerIssueDomain,
                                                @Header("RequestAuthorization") final String token);
}
