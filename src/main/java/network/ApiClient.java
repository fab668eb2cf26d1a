/*
 * Builds and caches the Retrofit service for the account and device API. getService reads the base
 * URL property on every call and rebuilds only when the URL has changed. Each AuthApi method then
 * yields a Call whose enqueued callbacks are delivered on the main thread.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import com.telvotro.capsule360.api.DataFU;
import com.telvotro.capsule360.api.ResponseData;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Client of the vendor web API: every request is a form-encoded POST to the one endpoint at the
 * base URL, with the action name as the first field. The base URL is read from the system property
 * {@value #BASE_URL_PROPERTY} (it must end in "/"); without it requests go to the placeholder
 * {@value #DEFAULT_BASE_URL}, which never resolves, so every call ends in onFailure.
 */
public class ApiClient {

    public static final String BASE_URL_PROPERTY = "capsule360.api.baseUrl";
    public static final String DEFAULT_BASE_URL = "https://api.invalid/";

    /**
     * The cached service and the URL it was built for. Both change together under the class lock,
     * and AppDriver.newProcess resets both to null.
     */
    private static AuthApi service;
    private static String serviceBaseUrl;

    /**
     * One service per base URL; a changed property builds a new one. Callbacks run on the main
     * thread, where the callers touch their views.
     */
    public static synchronized AuthApi getService() {
        // Read each time, so a test can point the client at a local server by setting the property
        // before its first request.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Example: if the property is set to a local server after a default build, the URLs
        // differ, so a fresh service replaces the cached one.
        if (service == null || !baseUrl.equals(serviceBaseUrl)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Builder.baseUrl throws IllegalArgumentException for a URL whose path does not end in
            // a slash.
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(AuthApi.class);
            serviceBaseUrl = baseUrl;
        }
        return service;
    }

    /**
     * ResponseData answers carry responseId 1 for success (checkDevice: 3 = device not
     * registered, 1 = registered with the owner's email in responseData).
     */
    public interface AuthApi {

        @FormUrlEncoded
        @POST(".")
        Call<ResponseData> login(@Field("action") String action,
                                 @Field("email") String email,
                                 @Field("password") String password);

        @FormUrlEncoded
        @POST(".")
        Call<ResponseData> register(@Field("action") String action,
                                    @Field("name") String name,
                                    @Field("surname") String surname,
                                    @Field("email") String email,
                                    @Field("password") String password,
                                    @Field("country") String country,
                                    @Field("language") String language,
                                    @Field("platform") String platform);

        /** address: the MAC's hex digits after its first two bytes, lower case. */
        @FormUrlEncoded
        @POST(".")
        Call<ResponseData> checkDevice(@Field("action") String action,
                                       @Field("address") String address);

        /**
         * versionCode is an int sent as decimal form text, for example 117 for firmware 1.17, as
         * AccountTest checks.
         */
        @FormUrlEncoded
        @POST(".")
        Call<ResponseData> registerDevice(@Field("action") String action,
                                          @Field("address") String address,
                                          @Field("productName") String productName,
                                          @Field("versionCode") int versionCode,
                                          @Field("email") String email,
                                          @Field("event") String event,
                                          @Field("os") String os);

        /**
         * Unlike the account calls, this call and getFirmwareInfo parse the answer as DataFU.
         */
        @FormUrlEncoded
        @POST(".")
        Call<DataFU> setUserAndDevice(@Field("action") String action,
                                      @Field("email") String email,
                                      @Field("userType") String userType,
                                      @Field("deviceType") String deviceType,
                                      @Field("language") String language,
                                      @Field("country") String country,
                                      @Field("extra1") String extra1,
                                      @Field("extra2") String extra2,
                                      @Field("osVersion") String osVersion,
                                      @Field("deviceModel") String deviceModel);

        /** product: "capsule" or "sliderv2"; the answer's newVersion is e.g. 116 for 1.16. */
        @FormUrlEncoded
        @POST(".")
        Call<DataFU> getFirmwareInfo(@Field("action") String action,
                                     @Field("product") String product);
    }
}
