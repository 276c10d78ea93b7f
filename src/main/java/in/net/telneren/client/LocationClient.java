/*
 * Retrofit interface that saves a user's location and lists cities or city areas. Each list call
 * has an overload that filters by an operational flag sent as a path segment.
 */
package in.net.telneren.client;

import in.net.telneren.domain.CityDomain;
import in.net.telneren.domain.LocationDomain;
import in.net.telneren.domain.UserDomain;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LocationClient {

    /**
     * Posts the location body for the user id and returns the updated user.
     */
    @POST("/telneren/location/{userId}/v2/locations")
    Call<UserDomain> save(@Path("userId") final long id, @Body final LocationDomain locationDomain,
                          @Header("RequestAuthorization") final String token);

    @GET("/telneren/location/cities")
    Call<List<CityDomain>> getAllCities(@Header("RequestAuthorization") final String token);

    /**
     * The boolean becomes a path segment, for example "/telneren/location/cities/true".
     */
    @GET("/telneren/location/cities/{operational}")
    Call<List<CityDomain>> getAllCities(@Path("operational") final boolean operational,
                                        @Header("RequestAuthorization") final String token);

    @GET("/telneren/location/cities-areas")
    Call<List<CityDomain>> getAllCityAreas(@Header("RequestAuthorization") final String token);

    /**
     * Same filter as the city overload, applied to the cities-and-areas list.
     */
    @GET("/telneren/location/cities-areas/{operational}")
    Call<List<CityDomain>> getAllCityAreas(@Path("operational") final boolean operational,
                                        @Header("RequestAuthorization") final String token);

}
