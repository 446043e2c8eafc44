/*
 * Turns a raw Volley response into a JSON string for the listener. The body is decoded with the
 * charset named in the response headers, parsed as a JSON object, and the headers are added to it
 * under "headers". When both timing headers are present, the time between sending and receiving is
 * logged.
 */
package com.bravotra.android.core.networking;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.core.DLog;

import org.json.JSONObject;

public class MetaRequest extends StringRequest {


    public MetaRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

    }

    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The cache entry is computed before any parsing so it can be attached to the successful
        // result; a parse failure discards it.
        Cache.Entry cacheEntry = NetworkRequestManager.HandleCachingInRequest(response);
        JSONObject jsonResponse = null;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            // some performance analysis
            if(response != null && response.headers != null) {
                if(response.headers.containsKey("X-Android-Sent-Millis") && response.headers.containsKey("X-Android-Received-Millis")){
                    long timeSent = Long.parseLong(response.headers.get("X-Android-Sent-Millis"));
                    long timeReceived = Long.parseLong(response.headers.get("X-Android-Received-Millis"));
                    long timeSpent = timeReceived - timeSent;
                    DLog.v("BravotraSDK", "dbg: ###");
                    DLog.v("BravotraSDK", "dbg: ### Request handled in " + timeSpent + " mSec ###");
                    DLog.v("BravotraSDK", "dbg: ###");
                }
            }

            jsonResponse = new JSONObject(jsonString);
            // Example: the body {"id":7} with header Content-Type: application/json becomes
            // {"id":7,"headers":{"Content-Type":"application/json"}}. A body that is not a JSON
            // object, such as an array or plain text, throws and ends in a ParseError.
            jsonResponse.put("headers", new JSONObject(response.headers));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }

        return Response.success(jsonResponse.toString(),cacheEntry);
    }


}
