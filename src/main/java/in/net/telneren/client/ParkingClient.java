/*
 * Retrofit interface for parking spots: those near a user's coordinates, a search around a
 * position, and all spots in a named city. Every call carries the session token header.
 */
package in.net.telneren.client;

import in.net.telneren.domain.ParkingDomain;
import in.net.telneren.domain.UserParkingDomain;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ParkingClient {

    @GET("/telneren/parking/{userId}")
    Call<UserParkingDomain> getAvailableParkingForUser(@Path("userId") long userId, @Query("latitude") double latitude,
                                                       @Query("longitude") double longitude, @Header("RequestAuthorization") String token);

    /**
     * Same parameters as the nearby call, sent to the "/search" sub-path.
     */
    @GET("/telneren/parking/{userId}/search")
    Call<UserParkingDomain> searchAvailableParkingForUser(@Path("userId") long userId, @Query("latitude") double latitude,
                                                                          @Query("longitude") double longitude, @Header("RequestAuthorization") String token);

    /**
     * The city is sent by name as a query parameter, and the result is a plain list, not a
     * user-specific domain.
     */
    @GET("/telneren/parking/city")
    Call<List<ParkingDomain>> getAvailableParkingByCity(@Query("city") String city, @Header("RequestAuthorization") String token);
}
