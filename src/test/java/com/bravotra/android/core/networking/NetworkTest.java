/*
 * Drives the networking bridge of the controller page against a local file server. A request
 * carries a callback id, and its completion appears as a callCallback script on the page. The body
 * is then pulled by that id. Each test first starts the controller with g and Init and finishes
 * its page, so the last script starts as Init("g").
 */
package com.bravotra.android.core.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.bravotra.android.JSInterface.NetworkingAPI;
import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

public class NetworkTest extends SdkTestCase {

    private NetworkingAPI api;

    @Before
    public void startController() {
        ControllerEngine.callControllerFunc(context, "g", "Init");
        finishControllerPage();
        // The bridge is looked up only after the controller page has finished loading.
        api = bridge("MFXNetworking");
    }

    @Test
    public void requestCallsBackAndHandsTheBodyOutOnce() throws Exception {
        api.request(server.getBaseUrl() + "data.json", "{\"q\":\"1 2\"}", "GET", "c1");
        // Polls until the last script run is the success callback, with a null error and "ok".
        waitFor(() -> "callCallback(\"c1\", null, \"ok\")".equals(lastJs()));
        assertEquals("{\"a\": 1}\n", api.getResponse("c1"));
        // The body is handed out once, so a second read by the same id gives an empty string.
        assertEquals("", api.getResponse("c1"));
    }

    @Test
    public void aMissingFileGivesTheCallbackAnError() throws Exception {
        api.request(server.getBaseUrl() + "missing.json", null, "POST", "c2");
        // A 404 from the server becomes the error text "HTTP 404" with a null result.
        waitFor(() -> "callCallback(\"c2\", \"HTTP 404\", null)".equals(lastJs()));
    }

    @Test
    public void requestJSONBodyCarriesTheHeaders() throws Exception {
        api.requestJSON(server.getBaseUrl() + "data.json", "", "GET", "c3");
        waitFor(() -> "callCallback(\"c3\", null, \"ok\")".equals(lastJs()));
        JSONObject body = new JSONObject(api.getResponse("c3"));
        assertEquals(1, body.getInt("a"));
        // The parsed body keeps the file's field a and also carries a non-empty headers object.
        assertTrue(body.getJSONObject("headers").length() > 0);
    }

    @Test
    public void metaRequestGivesAParseErrorForABodyThatIsNotJson() {
        MetaRequest request = new MetaRequest(0, "http://127.0.0.1/", null, null);
        Response<String> answer = request.parseNetworkResponse(new NetworkResponse("<html>".getBytes(), Collections.<String, String>emptyMap()));
        // A body that is not JSON yields a Response whose error is a ParseError.
        assertTrue(answer.error instanceof ParseError);
    }

    @Test
    public void timeoutCallsBackAfterTheDelay() {
        api.MFTimeout("t1", 500);
        idleFor(499);
        // At 499 ms the 500 ms timer has not fired, so the last script is still the Init call.
        assertEquals("Init(\"g\")", lastJs());
        idleFor(1);
        // One more millisecond reaches the full delay, and the callback fires with both arguments
        // null.
        assertEquals("callCallback(\"t1\", null, null)", lastJs());
    }

    @Test
    public void requireReturnsTheTextOrNothing() {
        assertEquals("{\"a\": 1}\n", api.require(server.getBaseUrl() + "data.json"));
        // A missing file gives an empty string rather than an error.
        assertEquals("", api.require(server.getBaseUrl() + "missing.json"));
    }
}
