/*
 * Declares the back-end calls as Retrofit methods, which the Retrofit from ApiClient.getClient()
 * turns into live calls; every path is relative, so it is resolved against that client's base URL.
 * Each method returns a Call of the raw ResponseBody, so no converter runs on replies and the
 * caller must read and close the body. Reads are GETs that carry their values in the path or
 * query. Changes are POSTs with a RequestBody the caller builds, plus one DELETE. The key and the
 * user authorization travel as headers on every call, so callers supply both each time.
 */
package com.selviLix.android.retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The back-end calls of the 002 screens. Each sends the API key as "token" and "Bearer <user
 * token>" as "Authorization"; the screens parse the raw reply ({"status", "data"}) themselves.
 * Paths are those of the same calls in api/v3/RevosBoltServiceV3 and api/REVOSService.
 */
public interface ApiInterface {

    @GET("user/bookings")
    Call<ResponseBody> getUserBookings(@Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("user/chargers")
    Call<ResponseBody> getMyChargers(@Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("charger/get/{chargerId}")
    Call<ResponseBody> getChargerById(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth);

    /**
     * The four doubles bound a map area by its top and bottom latitude and its left and right
     * longitude, and Retrofit writes the query parameters in parameter order. For example, latTop
     * 10.5, lngLeft 20.0, latBottom 10.0 and lngRight 20.5 become
     * ?lat_top=10.5&lng_left=20.0&lat_bottom=10.0&lng_right=20.5&package=...
     */
    @GET("charger/getAvailable")
    Call<ResponseBody> getAvailableChargers(@Query("lat_top") double latTop, @Query("lng_left") double lngLeft,
                                            @Query("lat_bottom") double latBottom, @Query("lng_right") double lngRight,
                                            @Query("package") String packageName,
                                            @Header("token") String apiKey, @Header("Authorization") String auth);

    @POST("charger/{bleName}/ping")
    Call<ResponseBody> pingCharger(@Path("bleName") String bleName, @Header("token") String apiKey, @Header("Authorization") String auth);

    /**
     * Posts to the same charger/{chargerId}/updateOtaStatus path as updateDeviceOtaStatus below,
     * so both names reach one endpoint with whatever body the caller builds.
     */
    @POST("charger/{chargerId}/updateOtaStatus")
    Call<ResponseBody> pingConnected(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @POST("charger/{UID}/book")
    Call<ResponseBody> bookCharger(@Path("UID") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @POST("charger/{bookingId}/updateBooking")
    Call<ResponseBody> updateBooking(@Path("bookingId") String bookingId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @POST("charger/{bookingId}/end")
    Call<ResponseBody> endBooking(@Path("bookingId") String bookingId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @POST("charger/{bookingId}/logs")
    Call<ResponseBody> uploadChargingLog(@Path("bookingId") String bookingId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @GET("user/coupons")
    Call<ResponseBody> getCoupons(@Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("user/subscriptions")
    Call<ResponseBody> getActiveSubscriptions(@Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("user/earnings")
    Call<ResponseBody> getEarnings(@Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("charger/types")
    Call<ResponseBody> getChargerModels(@Header("token") String apiKey, @Header("Authorization") String auth);

    @POST("charger/{chargerId}/update")
    Call<ResponseBody> editCharger(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    /**
     * Here stage goes out as a query parameter, whereas registerCharger sends a value of the same
     * name as a header.
     */
    @GET("user/paymentmethod")
    Call<ResponseBody> getPaymentMethod(@Header("token") String apiKey, @Header("Authorization") String auth, @Query("stage") String stage);

    @POST("user/paymentmethod")
    Call<ResponseBody> addPaymentMethod(@Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @DELETE("user/paymentmethod/{ID}")
    Call<ResponseBody> deletePaymentMethod(@Path("ID") String id, @Header("token") String apiKey, @Header("Authorization") String auth);

    @GET("charger/{chargerId}/ota/{version}")
    Call<ResponseBody> downloadOtaFileBuffer(@Path("chargerId") String chargerId, @Path("version") String version, @Header("token") String apiKey, @Header("Authorization") String auth);

    @POST("charger/{chargerId}/updateOtaStatus")
    Call<ResponseBody> updateDeviceOtaStatus(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @GET("charger/{chargerId}/syncInfo")
    Call<ResponseBody> fetchSyncInfoObjectForCharger(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth);

    @POST("charger/{chargerId}/provider")
    Call<ResponseBody> updateChargerProvider(@Path("chargerId") String chargerId, @Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);

    @POST("charger/register")
    Call<ResponseBody> registerCharger(@Header("token") String apiKey, @Header("stage") String stage, @Header("Authorization") String auth, @Body RequestBody body);

    @GET("user/orders")
    Call<ResponseBody> getPastOrders(@Header("token") String apiKey, @Header("Authorization") String auth);

    @POST("user/orders")
    Call<ResponseBody> placeChargerOrder(@Header("token") String apiKey, @Header("Authorization") String auth, @Body RequestBody body);
}
