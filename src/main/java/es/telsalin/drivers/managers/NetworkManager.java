package es.telsalin.drivers.managers;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps the Retrofit instance for DriverService, and its HTTP client, for all calls. The server's
 * address is read on every call, and a new instance is built when the drivers.api.url system
 * property points a run at another server.
 */
public final class NetworkManager {

    private static final String API_URL = "https://app.example/api/v1/";

    private static Retrofit retrofit = null;

    private NetworkManager() {
    }

    public static String getApiUrl() {
        return System.getProperty("drivers.api.url", API_URL);
    }

    /**
     * Callbacks are posted to the main looper, since the activities touch their views in them.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(getApiUrl())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getApiUrl())
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}
