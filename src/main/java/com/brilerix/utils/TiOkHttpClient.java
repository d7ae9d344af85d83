package com.brilerix.utils;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * One client shared by the HTTP calls, so they reuse its connection pool.
 */
public class TiOkHttpClient {

    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }
}
