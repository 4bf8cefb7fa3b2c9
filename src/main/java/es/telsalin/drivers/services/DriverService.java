/*
 * Retrofit endpoints for the driver app: login, driver lookup, the bus and checkpoint
 * configuration, and assigning a bus. Paths are relative to the base URL of the Retrofit instance
 * that creates the service.
 */
package es.telsalin.drivers.services;

import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Configuration;
import es.telsalin.drivers.data.model.Driver;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DriverService {

    @FormUrlEncoded
    @POST("driver/login/")
    Call<Driver> loginDriver(
            @Field("username") String username,
            @Field("password") String password);

    @GET("driver/{driverId}/")
    Call<Driver> getDriverInfo(@Path("driverId") Integer driverId);

    @GET("driver/configuration/")
    Call<Configuration> getConfiguration();

    /**
     * Sent as a form-encoded PATCH; the response is the updated bus, which LinesActivity stores as
     * the current bus.
     */
    @FormUrlEncoded
    @PATCH("driver/update/")
    Call<Bus> updateBusLine(
            @Field("bus_id") Integer busId,
            @Field("checkpoint_id") Integer checkpointId,
            @Field("operational") boolean operational);
}
