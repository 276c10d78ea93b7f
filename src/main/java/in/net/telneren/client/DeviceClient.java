/*
 * Retrofit interface that fetches Bluetooth command payloads for several lock types from the
 * server, along with lock state, battery and range data. The Telneren bike-lock calls return the
 * key, on, off, status and voltage commands the app writes to the module. The token always goes in
 * the "RequestAuthorization" header.
 */
package in.net.telneren.client;

import in.net.telneren.domain.BatteryDetailsDomain;
import in.net.telneren.domain.BounceEScootersCommandDomain;
import in.net.telneren.domain.ConcoxBTCommandDomain;
import in.net.telneren.domain.OmniBTCommandDomain;
import in.net.telneren.domain.RideVehicleDomain;
import in.net.telneren.domain.TelnerenBikeLockBleCommandDomain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DeviceClient {

    @GET("/telneren/omnibt/unlock-key-cmd")
    Call<OmniBTCommandDomain> getUnlockKeyCommand(@Header("RequestAuthorization") String token);

    /**
     * The byte path value is turned into decimal text, so a key of -5 gives
     * "/telneren/omnibt/-5/unlock-cmd".
     */
    @GET("/telneren/omnibt/{bleCKey}/unlock-cmd")
    Call<OmniBTCommandDomain> geUnlockCommand(@Path("bleCKey") byte bleCKey, @Header("RequestAuthorization") String token);

    @GET("/telneren/omnibt/{bleCKey}/read-lock-cmd")
    Call<OmniBTCommandDomain> geReadLockStatusCommand(@Path("bleCKey") byte bleCKey, @Header("RequestAuthorization") String token);

    @GET("/telneren/concoxbt/token-cmd")
    Call<ConcoxBTCommandDomain> getTokenCommand(@Header("RequestAuthorization") String token);

    /**
     * Retrofit sends an array query as a repeated parameter, so tokens {1, 2} becomes
     * "?tokens=1&tokens=2".
     */
    @GET("/telneren/concoxbt/unlock-cmd")
    Call<ConcoxBTCommandDomain> geUnlockCommand(@Query("tokens") byte[] token,@Header("RequestAuthorization") String jwtToken);

    @GET("/telneren/concoxbt/read-lock-cmd")
    Call<ConcoxBTCommandDomain> geReadLockStatusCommand(@Query("tokens") byte[] token,@Header("RequestAuthorization") String jwtToken);

    @GET("/telneren/bounce_e_scooters/{qrCode}/battery-details")
    Call<BounceEScootersCommandDomain> getBounceEScooterBatteryDetails(@Path("qrCode") String qrCode,
                                                                       @Header("RequestAuthorization") String token);

    @GET("/telneren/bounce_e_scooters/{qrCode}/module-off-command")
    Call<BounceEScootersCommandDomain> getBounceEScooterModuleOffCommand(@Path("qrCode") String qrCode,
                                                                         @Header("RequestAuthorization") String token);

    /**
     * This lock-status call uses a different path prefix from the rest of this interface.
     */
    @GET("/yaana/lock/getLockStatus/v2")
    Call<RideVehicleDomain> getLockStatus(@Query("qrCode") String qrCode, @Header("RequestAuthorization") String token);

    @PUT("/telneren/lock/{userId}/setUnlocked")
    Call<String> setUnlocked(@Path("userId") long userId, @Query("qrCode") String qrCode,
                             @Header("RequestAuthorization") String token);

    @PUT("/telneren/bicycles/{userId}/set-module-off")
    Call<String> setModuleOff(@Path("userId") long userId, @Header("RequestAuthorization") String token);

    /**
     * Range depends on the vehicle type in the path plus the current battery level and QR code.
     */
    @GET("/telneren/bounce_e_scooters/{vehicleTypeId}/travel-range-details")
    Call<BatteryDetailsDomain> getBounceEScooterTravelRangeDetails( @Path("vehicleTypeId") long vehicleTypeId,
                                                                    @Query("batteryLevel") double batteryLevel,
                                                                    @Query("qrCode") String qrCode,
                                                                    @Header("RequestAuthorization") String token);

    @GET("/telneren/bike-lock/getStatusCommand")
    Call<TelnerenBikeLockBleCommandDomain> getTelnerenEScooterStatusCommand(@Header("RequestAuthorization") String token);

    @GET("/telneren/bike-lock/getBatteryVoltageCommand")
    Call<TelnerenBikeLockBleCommandDomain> getTelnerenEScooterBatteryVoltageCommand(@Header("RequestAuthorization") String token);

    @GET("/telneren/bike-lock/getKeyCommand")
    Call<TelnerenBikeLockBleCommandDomain> getTelnerenEScooterKeyCommand(@Header("RequestAuthorization") String token);

    /**
     * The on and off commands are built from a key passed as the "key" query parameter.
     */
    @GET("/telneren/bike-lock/getOnCommand")
    Call<TelnerenBikeLockBleCommandDomain> getTelnerenEScooterModuleOnCommand(@Query("key") String key, @Header("RequestAuthorization") String token);

    @GET("/telneren/bike-lock/getOffCommand")
    Call<TelnerenBikeLockBleCommandDomain> getTelnerenEScooterModuleOffCommand(@Query("key") String key, @Header("RequestAuthorization") String token);

}
