/*
 * Builds a new Retrofit on every call, with an OkHttp interceptor that refuses requests while the
 * device is offline.
 */
package com.gartalin.wmtbug.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiClient {

    /**
     * The system property wmtbug.trello.url overrides Trello's address, e.g. to point at a local
     * stand-in.
     */
    public static Retrofit getClient(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is checked on each request, not at build time; with no connected active
        // network the request fails with NoConnectivityException before anything is sent.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected())
                throw new NoConnectivityException();
            return chain.proceed(chain.request());
        }).build();
        // The property is read at each getClient call, so a change affects only clients built
        // afterwards; no converter factory is added, matching the interface's raw bodies.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("wmtbug.trello.url", "https://api.trello.com/1/"))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
