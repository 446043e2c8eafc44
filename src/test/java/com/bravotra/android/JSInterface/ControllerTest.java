/*
 * Robolectric tests of ControllerEngine. Calls wait until the controller page finishes, tag bridge
 * calls are renamed for their ad type, and readPublication answers from the configuration fetched
 * from the server.
 */
package com.bravotra.android.JSInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.junit.Test;

public class ControllerTest extends SdkTestCase {

    @Test
    public void callsMadeBeforeTheControllerPageFinishedRunOnceItHas() {
        // Before the page has finished, calls only start loading the scripts page from the server
        // and evaluate nothing.
        ControllerEngine.callControllerFunc(context, "g1", "Banner.Load");
        ControllerEngine.callControllerFunc(context, "g1", "Banner.Show", "k", "v\"");
        assertEquals(server.getBaseUrl() + "api/scripts", shadowOf(ControllerEngine.getInstance().getWebView()).getLastLoadedUrl());
        assertNull(lastJs());

        finishControllerPage();
        // Once the page finishes, the queued call runs with the guid first and its key/value pair
        // as a JSON object, with the quote escaped.
        assertEquals("Banner.Show(\"g1\", {\"k\":\"v\\\"\"})", lastJs());
        ControllerEngine.callControllerFunc(context, "g1", "Banner.Load");
        // With the page finished, a call runs at once; having no params, it gets only the guid.
        assertEquals("Banner.Load(\"g1\")", lastJs());
    }

    @Test
    public void controllerCallFuncEvaluatesInTheController() {
        ControllerEngine.callControllerFunc(context, "g1", "Init");
        finishControllerPage();
        ControllerAPI api = bridge("MFXController");
        // Aimed at MFXController, the function gets the raw argument with no guid added.
        api.callFunc("MFXController", "Stats.add", "{\"a\":1}");
        assertEquals("Stats.add({\"a\":1})", lastJs());
    }

    @Test
    public void tagCallsAreRenamedForTheirAdTypeAndDropEmptyParams() {
        ControllerEngine.callControllerFunc(context, "g1", "Init");
        finishControllerPage();
        TagToControllerAPI tagApi = new TagToControllerAPI(context, "g2", "Interstitial");
        // The tag's own guid g2 is put first, and the Banner prefix of the name becomes
        // Interstitial.
        tagApi.callFunc("MFXController", "BannerListener.Clicked", "{\"u\":1}");
        assertEquals("InterstitialListener.Clicked(\"g2\", {\"u\":1})", lastJs());
        // The args undefined and null are dropped, leaving only the guid. A name without a Banner
        // prefix is kept as it is.
        tagApi.callFunc("MFXController", "Banner.Close", "undefined");
        assertEquals("Interstitial.Close(\"g2\")", lastJs());
        tagApi.callFunc("MFXController", "Other.Ping", "null");
        assertEquals("Other.Ping(\"g2\")", lastJs());
        // A target other than MFXController evaluates nothing, so the last script stays the same.
        tagApi.callFunc("other", "Other.Pong");
        assertEquals("Other.Ping(\"g2\")", lastJs());
    }

    @Test
    public void readPublicationAnswersTheServersPublicationOrNothing() throws Exception {
        ControllerEngine.callControllerFunc(context, "g1", "Init");
        waitFor(() -> MFXConfiguration.sharedInstance(context).getPublicationForInvh("pub-45") != null);
        ControllerAPI api = bridge("MFXController");
        // The publication is known only once the server's config has been parsed. An unknown invh
        // gives an empty object.
        assertEquals("{\"invh\":\"pub-45\",\"refreshPeriod\":45}", api.readPublication("pub-45"));
        assertEquals("{}", api.readPublication("unknown"));
    }
}
