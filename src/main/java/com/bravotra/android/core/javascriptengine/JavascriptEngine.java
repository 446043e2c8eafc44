package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.networking.MetaRequest;
import com.bravotra.android.core.networking.NetworkRequestManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs JavaScript in a WebView of its own and serves its network calls. The WebView and the
 * Handler are made on the main thread; evaluations always run there.
 */
public class JavascriptEngine {

    protected final Context mContext;
    protected final Handler mMainHandler;
    protected WebView mWebView;
    private final Map<String, String> mResponses = new ConcurrentHashMap<>();

    public JavascriptEngine(final Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(context);
                mWebView.getSettings().setJavaScriptEnabled(true);
            }
        });
    }

    protected void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mMainHandler.post(r);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void evaluate(final String script, final ValueCallback<String> callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, callback);
            }
        });
    }

    public void callControllerCallback(String cb_id, String err, String result) {
        evaluate(String.format("callCallback(%s, %s, %s)", quote(cb_id), quote(err), quote(result)), null);
    }

    static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }

    /** The text at that url, fetched on the calling thread; "" when it can't be had. */
    public String require(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "";
                try (InputStream in = connection.getInputStream()) {
                    return MFXUtils.readText(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            DLog.e(DLog.MAIN_TAG, "require(" + url + ") failed: " + e);
            return "";
        }
    }

    /** The body kept under that key, handed out once; "" when there is none. */
    public String getResponse(String key) {
        String body = key == null ? null : mResponses.remove(key);
        return body == null ? "" : body;
    }

    public void request(String url, String params, String method, String cb_id) {
        send(false, url, params, method, cb_id);
    }

    public void requestJSON(String url, String params, String method, String cb_id) {
        send(true, url, params, method, cb_id);
    }

    /**
     * params is a JSON object of names and values: the query of a GET, the form of a POST. The
     * body of an answer is kept under cb_id and the callback gets "ok"; a failure gets the error.
     */
    private void send(boolean json, String url, String params, String method, final String cb_id) {
        final HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject p = new JSONObject(params);
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, p.optString(key));
            }
        } catch (Exception e) {
            // no params
        }
        int m = "POST".equalsIgnoreCase(method) ? Request.Method.POST : Request.Method.GET;
        if (m == Request.Method.GET && !map.isEmpty())
            url += (url.contains("?") ? "&" : "?") + MFXStorage.toQuery(map);

        Response.Listener<String> onAnswer = new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                mResponses.put(cb_id, body);
                callControllerCallback(cb_id, null, "ok");
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callControllerCallback(cb_id, error.networkResponse != null
                        ? "HTTP " + error.networkResponse.statusCode : String.valueOf(error), null);
            }
        };
        StringRequest request = json
                ? new MetaRequest(m, url, onAnswer, onError) {
                    @Override
                    protected Map<String, String> getParams() {
                        return map;
                    }
                }
                : new StringRequest(m, url, onAnswer, onError) {
                    @Override
                    protected Map<String, String> getParams() {
                        return map;
                    }
                };
        NetworkRequestManager.getInstance(mContext).addToRequestQueue(request);
    }

    public void MFTimeout(final String cb_id, int timeoutInMillisecs) {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callControllerCallback(cb_id, null, null);
            }
        }, timeoutInMillisecs);
    }
}
