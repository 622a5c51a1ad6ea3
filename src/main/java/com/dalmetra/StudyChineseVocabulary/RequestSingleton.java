/*
 * Keeps one Volley request queue per application context. The queue is created on first use and
 * rebuilt when a different application context arrives. Its HTTP stack rewrites every request URL
 * through Util.toServerUrl, so requests follow the server property when it is set. Responses may
 * be cached in the app's cache directory.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

/**
 * The app's one Volley request queue; its URLs go through Util.toServerUrl.
 */
class RequestSingleton {
    private static RequestSingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private RequestSingleton(Context context) {
        this.context = context;
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return Util.toServerUrl(originalUrl);
            }
        });
        requestQueue = new RequestQueue(new DiskBasedCache(context.getCacheDir()), new BasicNetwork(stack));
        // Starting the queue launches its dispatchers, and only then are added requests processed.
        requestQueue.start();
    }

    static synchronized RequestSingleton getInstance(Context context) {
        // Compares against the application context, not the caller's, so every activity shares one
        // queue and the stored context keeps no activity alive.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new RequestSingleton(context.getApplicationContext());
        return instance;
    }

    <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
