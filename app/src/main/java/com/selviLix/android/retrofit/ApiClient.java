package com.selviLix.android.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.selviLix.android.api.BaseUrlKt;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client of the 002 screens. Its base URL goes through baseUrlOf like every other
 * service's; replies are handed to the callbacks on the main thread.
 */
public class ApiClient {
    private static final String BASE_URL = "https://api.bolt.example/";

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        String baseUrl = BaseUrlKt.baseUrlOf(BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
