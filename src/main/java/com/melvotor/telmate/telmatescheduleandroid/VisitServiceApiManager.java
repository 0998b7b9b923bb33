/*
 * Lazily builds one shared Retrofit adapter and one VisitServiceApiClient with double-checked
 * locking; volatile makes a fully built object visible to other threads.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import retrofit2.Retrofit;

public class VisitServiceApiManager {
    private static volatile Retrofit restAdapter;
    private static volatile VisitServiceApiClient client;

    private VisitServiceApiManager(){}

    private static Retrofit getAdapter(String baseUrl) {
        // Only the baseUrl of the first call takes effect; later calls with a different URL get
        // the same adapter and client.
        if (restAdapter == null) {
            synchronized (VisitServiceApiManager.class) {
                if (restAdapter == null) {
                    restAdapter = new Retrofit.Builder().baseUrl(baseUrl).build();
                }
            }
        }
        return restAdapter;
    }

    private static void initApiClient(String baseUrl) {
        if (client == null) {
            synchronized (VisitServiceApiManager.class) {
                if (client == null) {
                    client = getAdapter(baseUrl).create(VisitServiceApiClient.class);
                }
            }
        }
    }

    public static VisitServiceApiClient getClient(String baseUrl) {
        initApiClient(baseUrl);
        return client;
    }
}
