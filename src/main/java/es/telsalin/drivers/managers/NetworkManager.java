package es.telsalin.drivers.managers;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instance for DriverService. The server's address is read on every call, so
 * the drivers.api.url system property can point a run at another server.
 */
public final class NetworkManager {

    private static final String API_URL = "https://app.example/api/v1/";

    private NetworkManager() {
    }

    public static String getApiUrl() {
        return System.getProperty("drivers.api.url", API_URL);
    }

    /**
     * Callbacks are posted to the main looper, since the activities touch their views in them.
     */
    public static Retrofit getRetrofit() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(getApiUrl())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .callbackExecutor(mainHandler::post)
                .build();
    }
}
