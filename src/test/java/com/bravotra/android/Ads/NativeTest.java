/*
 * Robolectric tests of native ads and listener routing. JSON from nativeReady reaches the
 * listener, and text that is not JSON becomes a load failure. Listener calls for a guid that no ad
 * owns reach no listener but are written to the reports queue.
 */
package com.bravotra.android.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.SdkTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeTest extends SdkTestCase {

    private final List<String> events = new ArrayList<>();

    @Test
    public void nativeAdGetsItsParsedAdClicksAndErrors() {
        NativeInner ad = new NativeInner(context, "pub-1", recorder(NativeInner.NativeInnerListener.class, events));
        ad.load();
        finishControllerPage();
        assertEquals("Native.Load(\"" + ad.getGuid() + "\", {\"invh\":\"pub-1\"})", lastJs());

        ListenerAPI listener = bridge("MFXListener");
        listener.nativeReady(ad.getGuid(), "{\"title\":\"T\"}");
        // Text that is not JSON becomes onNativeLoadFailed with a parser message, checked only by
        // its prefix.
        listener.nativeReady(ad.getGuid(), "not json");
        listener.nativeClick(ad.getGuid());
        listener.nativeError(ad.getGuid(), "no fill");
        idle();
        assertEquals(4, events.size());
        assertEquals("onNativeLoaded:{\"title\":\"T\"}", events.get(0));
        assertTrue(events.get(1).startsWith("onNativeLoadFailed:"));
        assertEquals(Arrays.asList("onNativeClicked", "onNativeLoadFailed:no fill"), events.subList(2, 4));
    }

    @Test
    public void eventsForAnUnknownGuidAreLoggedAndReachNoListener() throws Exception {
        // A native ad is loaded only so that the controller and its bridges exist.
        new NativeInner(context, "pub-1", recorder(NativeInner.NativeInnerListener.class, events)).load();
        finishControllerPage();
        ListenerAPI listener = bridge("MFXListener");
        listener.bannerLoaded("unknown");
        listener.interstitialClosed("unknown");
        listener.nativeClick("unknown");
        idle();
        assertTrue(events.isEmpty());
        // reports reads the logs and crashes of every row, so each unmatched callback must show
        // there by its method name.
        String reports = reports();
        assertTrue(reports, reports.contains("onBannerLoaded") && reports.contains("onInterstitialClosed") && reports.contains("onNativeClick"));
    }
}
