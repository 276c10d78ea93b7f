/*
 * Creates a promotion event by uploading one image as a multipart part, linked to an app
 * notification id, and reads a Boolean back.
 */
package in.net.telneren.client;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface PromotionEventsClient {

    @Multipart
    @POST("/telneren/promotion-events")
    Call<Boolean> create(@Part MultipartBody.Part imageFile, @Query("appNotificationId") int appNotificationId,
                                   @Header("RequestAuthorization") String accessToken );
}
