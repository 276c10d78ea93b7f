/*
 * Retrofit interface for the bicycle and e-scooter ride lifecycle: nearby vehicles, QR or
 * cycle-number validation, start, resume, terminate, unlock and failure recording. Each method
 * returns an unexecuted Call and sends the session token in the "RequestAuthorization" header.
 */
package in.net.telneren.client;

import in.net.telneren.domain.LeoupingBluetoothUnlockDomain;
import in.net.telneren.domain.RideDomain;
import in.net.telneren.domain.RideInfoDomain;
import in.net.telneren.domain.RideRateChartDomain;
import in.net.telneren.domain.UserParkingDomain;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BicycleClient {

    /**
     * Posts a module-off request for the lock id in the path; the isQrCode flag tells the server
     * how to read that id.
     */
    @POST("/telneren/bounce_e_scooters/{lockId}/module-off")
    Call<Void> eScooterDeviceModuleOff(@Path("lockId") String lockId, @Query("isQrCode") boolean isQrCode, @Header("RequestAuthorization") String token );

    /**
     * Latitude and longitude go as query parameters, for example "?latitude=12.9&longitude=77.6".
     */
    @GET("/telneren/bicycles/{userId}/v2")
    Call<UserParkingDomain> getAvailableBicyclesForUser(@Path("userId") long userId, @Query("latitude") double latitude,
                                                        @Query("longitude") double longitude, @Header("RequestAuthorization") String token);

    /**
     * The only call here that sends a request body; the same domain type is posted and returned.
     */
    @POST("/devices/luoping/bluetoothUnlock")
    Call<LeoupingBluetoothUnlockDomain> getBluetoothUnlockDomain(@Body LeoupingBluetoothUnlockDomain leoupingBluetoothUnlockDomain,
                                                                 @Header("RequestAuthorization") String token);

    @GET("/telneren/ride/{userId}/ride-info")
    Call<RideInfoDomain> getRideInfo(@Path("userId") long userId, @Header("RequestAuthorization") String token);

    /**
     * Records a failed Bluetooth unlock for the user and QR code; the server's reply is read as a
     * plain String.
     */
    @POST("/telneren/bicycles/bluetooth/record-unlock-failure")
    Call<String> recordUnlockFailure(@Query("userId") long userId, @Query("qrCode") String qrCode, @Header("RequestAuthorization") String token);

    /**
     * Resume comes in two forms; the Bluetooth variant adds "/bluetooth" to the path and takes the
     * same parameters.
     */
    @PUT("/telneren/bicycles/{userId}/resume-ride")
    Call<Object> resumeRide(@Path("userId") long userId, @Query("lockId") String lockId, @Query("isQRCode") boolean isQRCode,
                      @Header("RequestAuthorization") String token);

    @PUT("/telneren/bicycles/bluetooth/{userId}/resume-ride")
    Call<Object> resumeRideByBluetooth(@Path("userId") long userId, @Query("lockId") String lockId, @Query("isQRCode") boolean isQRCode,
                            @Header("RequestAuthorization") String token);

    /**
     * Non-Bluetooth start sends the user's location and returns a RideDomain. The Bluetooth
     * variant sends only the QR code and returns an untyped body.
     */
    @POST("/telneren/bicycles/{userId}/start-ride")
    Call<RideDomain> startRide(@Path("userId") long userId, @Query("qrCode") String qrCode, @Query("userLocation") String userLocation,
                                @Header("RequestAuthorization") String token);

    @POST("/telneren/bicycles/bluetooth/{userId}/start-ride")
    Call<Object> startRideByBluetooth(@Path("userId") long userId, @Query("qrCode") String qrCode,
                              @Header("RequestAuthorization") String token);

    /**
     * Termination sends the distance and location, and useLocation says whether the location
     * should be used. The Bluetooth variant sends the QR code and lock state instead of
     * bluetoothPaired.
     */
    @PUT("/telneren/bicycles/ride/{userId}/terminate/v2")
    Call<Object> terminateRide(@Path("userId") long userId, @Query("distance") float distance, @Query("userLocation") String userLocation,
                               @Query("useLocation") boolean useLocation, @Query("bluetoothPaired") boolean bluetoothPaired,
                               @Header("RequestAuthorization") String token );

    @PUT("/telneren/bicycles/bluetooth/ride/{userId}/terminate/v2")
    Call<Object> terminateRideByBluetooth(@Path("userId") long userId, @Query("distance") float distance, @Query("userLocation") String userLocation,
                                   @Query("useLocation") boolean useLocation, @Query("qrCode") String qrCode,
                               @Query("lockedStatus") boolean lockedStatus, @Header("RequestAuthorization") String token );

    /**
     * Both validators return the same rate chart; this one sends the cycle number under the
     * "cycleNumber" query name even though the parameter is named qrCode.
     */
    @GET("/telneren/bicycles/cycleNumber/{userId}")
    Call<RideRateChartDomain> validateCycleNo(@Path("userId") long userId, @Query("cycleNumber") String qrCode, @Query("userLocation") String userLocation,
                                              @Header("RequestAuthorization") String token);

    @GET("/telneren/bicycles/qrCode/{userId}")
    Call<RideRateChartDomain> validateQRCode(@Path("userId") long userId, @Query("qrCode") String qrCode, @Query("userLocation") String userLocation,
                                             @Header("RequestAuthorization") String token);
}
