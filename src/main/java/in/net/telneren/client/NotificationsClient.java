/*
 * Retrofit call that fetches app notifications; only the session token is sent, with no user id in
 * the path.
 */
package in.net.telneren.client;

import in.net.telneren.domain.AppNotificationDomain;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface NotificationsClient {

    @GET("/telneren/app-notification")
    Call<List<AppNotificationDomain>> getByUserId(@Header("RequestAuthorization") String token);

}
