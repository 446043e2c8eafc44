/*
 * Robolectric tests of the banner path through the controller WebView. Each test loads a
 * BannerInner and finishes the controller page so queued JavaScript runs. It then plays the
 * controller's bridge calls (setHTML, callFunc, CloseAd, SetRefreshTimeout) and listener
 * callbacks. It checks the tag view added to the banner, the script the controller last evaluated,
 * and the events the recording listener got. The main looper is idled before checking effects that
 * do not appear at once, such as the added tag view and listener events.
 */
package com.bravotra.android.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.bravotra.android.JSInterface.BaseTagAPI;
import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BannerTest extends SdkTestCase {

    /**
     * Filled by the recorder proxy, one entry per listener call, in call order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The banner asks for 330x60. Finishing the controller page lets the queued Banner.Load reach
     * the controller.
     */
    private BannerInner loadedBanner(String invh) {
        BannerInner banner = new BannerInner(context, 330, 60, invh, recorder(BannerInner.BannerInnerListener.class, events));
        banner.load();
        finishControllerPage();
        return banner;
    }

    @Test
    public void bannerLoadsShowsItsTagReportsEventsAndCloses() throws Exception {
        BannerInner banner = loadedBanner("pub-1");
        String guid = banner.getGuid();
        // The load is sent with the banner's guid first and its invh as the params object.
        assertEquals("Banner.Load(\"" + guid + "\", {\"invh\":\"pub-1\"})", lastJs());

        ControllerAPI api = bridge("MFXController");
        api.setHTML(guid, "<p>ad</p>", "{\"creative\":7}", "cb1");
        idle();
        BannerHtmlTag tag = (BannerHtmlTag) banner.getChildAt(0);
        // The shadow keeps the loaded data as Base64 text, so it is decoded before it is compared
        // with the HTML given to setHTML.
        assertEquals("<p>ad</p>", new String(Base64.decode(shadowOf(tag).getLastLoadData().data, Base64.DEFAULT)));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, tag.getSettings().getMixedContentMode());
        // Finishing the tag page answers the setHTML callback id cb1 with ok.
        shadowOf(tag).getWebViewClient().onPageFinished(tag, "about:blank");
        assertEquals("callCallback(\"cb1\", null, \"ok\")", lastJs());
        BaseTagAPI tagApi = (BaseTagAPI) shadowOf(tag).getJavascriptInterface("Android");
        // The creative JSON from setHTML reaches the tag together with the requested 330x60 size
        // and no close button.
        assertEquals("{\"width\":330,\"height\":60,\"json\":{\"creative\":7},\"closeButton\":false}", tagApi.adJSONString());
        // For 330x60, the standard sizes that fit are 320x50 and 300x50. The larger area (16000
        // against 15000) wins, giving 320.
        assertEquals("320", MFXStorage.sharedInstance(context).getPrefString(MFXStorage.WIDTH, "")); // the nearest standard size

        // callFunc runs the named function with its argument on the tag, then answers cb2.
        api.callFunc(guid, "play", "2", "cb2");
        assertEquals("play(2)", shadowOf(tag).getLastEvaluatedJavascript());
        assertEquals("callCallback(\"cb2\", null, \"ok\")", lastJs());

        ListenerAPI listener = bridge("MFXListener");
        listener.bannerLoaded(guid);
        listener.bannerClicked(guid, "https://ad.example/x");
        idle();
        // Call order is kept. The click event carries the URL as its second argument, which the
        // recorder appends after a colon.
        assertEquals(Arrays.asList("onBannerLoaded", "onBannerClicked:https://ad.example/x"), events);

        api.CloseAd(guid);
        idle();
        // Closing removes the tag view and also drops the guid from ControllerEngine's lookup.
        assertEquals(0, banner.getChildCount());
        assertNull(ControllerEngine.getBannerByGUID(guid));
    }

    @Test
    public void vastArrayInParamsGivesAVideoTagThatPausesWithTheApp() {
        BannerInner banner = loadedBanner("pub-1");
        ControllerAPI api = bridge("MFXController");
        // A vastArray in the params makes setHTML build a BannerVideoTag instead of an HTML tag.
        api.setHTML(banner.getGuid(), "<video/>", "{\"vastArray\":[\"https://ad.example/vast.xml\"]}", null);
        idle();
        BannerVideoTag tag = (BannerVideoTag) banner.getChildAt(0);
        assertTrue(((BaseTagAPI) shadowOf(tag).getJavascriptInterface("Android")).adJSONString().contains("vast.xml"));
        // pause and resume reach the video page as javascript: URLs that call window.pause or
        // window.resume only if the page defines them.
        banner.pause();
        idle();
        assertEquals("javascript:if(window.pause) window.pause();", shadowOf(tag).getLastLoadedUrl());
        banner.resume();
        idle();
        assertEquals("javascript:if(window.resume) window.resume();", shadowOf(tag).getLastLoadedUrl());
    }

    @Test
    public void aLinkFollowedAfterATouchIsReportedAsAClick() {
        BannerInner banner = loadedBanner("pub-1");
        ((ControllerAPI) bridge("MFXController")).setHTML(banner.getGuid(), "<a/>", "{}", null);
        idle();
        BannerHtmlTag tag = (BannerHtmlTag) banner.getChildAt(0);
        // Before any touch, a navigation is intercepted (true) but sends nothing to the
        // controller, so the last script is unchanged.
        String before = lastJs();
        assertTrue(shadowOf(tag).getWebViewClient().shouldOverrideUrlLoading(tag, "https://ad.example/auto"));
        assertEquals(before, lastJs());

        // A down event arms a click. The next navigation is reported as BannerListener.Clicked,
        // with the URL JSON-escaped in the params.
        tag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(tag).getWebViewClient().shouldOverrideUrlLoading(tag, "https://ad.example/click");
        String clicked = "BannerListener.Clicked(\"" + banner.getGuid() + "\", {\"url\":\"https:\\/\\/ad.example\\/click\"})";
        assertEquals(clicked, lastJs());
        shadowOf(tag).getWebViewClient().shouldOverrideUrlLoading(tag, "https://ad.example/redirect"); // one touch, one click
        assertEquals(clicked, lastJs());
    }

    /** SetRefreshTimeout: the config's rate (40 s), then the app's, then the publication's; none when the result or the app's is 0. */
    @Test
    public void refreshFollowsConfigThenAppThenPublication() throws Exception {
        // The invh none has no publication. waitFor idles until the server's config (rate 40) and
        // the pub-45 publication have both been fetched.
        loadedBanner("none");
        waitFor(() -> MFXConfiguration.sharedInstance(context).getRefreshRateConfig(context) == 40
                && MFXConfiguration.sharedInstance(context).getPublicationForInvh("pub-45") != null);
        // Traced cases: none with app rate -1 takes the config's 40; an app rate of 20 gives 20;
        // pub-45's 45 overrides the app's 20; an app rate of 0 turns refresh off; pub-off gives 0
        // despite the app's 20.
        assertRefresh("none", -1, 40);
        assertRefresh("none", 20, 20);
        assertRefresh("pub-45", 20, 45);
        assertRefresh("pub-45", 0, 0);
        assertRefresh("pub-off", 20, 0);
    }

    /**
     * Checks one case. With no refresh, ten minutes pass with no new script. Otherwise nothing
     * runs until one millisecond before the period ends, and Banner.Load for this banner runs
     * exactly at it.
     */
    private void assertRefresh(String invh, int appRate, int expectedSeconds) {
        BannerInner banner = new BannerInner(context, 320, 50, invh, null);
        banner.setAppRefreshRate(appRate);
        banner.load();
        // A marker script makes any later evaluation show in lastJs.
        ControllerEngine.getInstance().evaluate("marker()", null);
        ((ControllerAPI) bridge("MFXController")).SetRefreshTimeout(banner.getGuid());
        if (expectedSeconds == 0) {
            idleFor(600_000);
            assertEquals("marker()", lastJs());
            return;
        }
        idleFor(expectedSeconds * 1000L - 1);
        assertEquals("marker()", lastJs());
        idleFor(1);
        assertTrue(lastJs().startsWith("Banner.Load(\"" + banner.getGuid()));
    }
}
