/*
 * Holds one lazily created Volley request queue for the process, built on the application context.
 * Requests go in through addToRequestQueue. HandleCachingInRequest is a static helper that turns a
 * response's cache headers into a Volley cache entry.
 */
package com.bravotra.android.core.networking;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley RequestQueue.
 */
public class NetworkRequestManager {

    private static NetworkRequestManager instance = null;
    private final RequestQueue mRequestQueue;

    private NetworkRequestManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The context passed on later calls is ignored once the queue exists.
     */
    public static synchronized NetworkRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkRequestManager(context);
        }
        return instance;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return mRequestQueue.add(request);
    }

    /** The cache entry that the response's cache headers allow, or null when they forbid one. */
    public static Cache.Entry HandleCachingInRequest(NetworkResponse response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
