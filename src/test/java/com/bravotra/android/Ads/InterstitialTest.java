/*
 * Robolectric test that walks one rewarded interstitial from load to close. The controller reports
 * it loaded, and saved render args become the Interstitial.Show params. setHTML then starts
 * InterstitialActivity, whose content view is the HTML tag, and the tag's close call finishes that
 * activity.
 */
package com.bravotra.android.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.bravotra.android.JSInterface.BaseTagAPI;
import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.tags.InterstitialHtmlTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterstitialTest extends SdkTestCase {

    private final List<String> events = new ArrayList<>();

    @Test
    public void interstitialLoadsShowsInItsActivityAndCloses() {
        // The true argument marks the ad rewarded, which load writes to storage as V_REWARDED 1.
        InterstitialInner ad = new InterstitialInner(context, "pub-1", true, recorder(InterstitialInner.InterstitialInnerListener.class, events));
        ad.load();
        finishControllerPage();
        String guid = ad.getGuid();
        assertEquals("1", MFXStorage.sharedInstance(context).getPrefString(MFXStorage.V_REWARDED, ""));

        ListenerAPI listener = bridge("MFXListener");
        // The loaded JSON becomes getAdResponse, and rewardedShown reaches the listener as
        // onInterstitialShown.
        listener.interstitialLoaded(guid, "{\"id\":5}");
        listener.rewardedShown(guid);
        idle();
        assertEquals("{\"id\":5}", ad.getAdResponse());
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown"), events);

        ControllerAPI api = bridge("MFXController");
        // Render args saved before show are sent as the Show params.
        api.SaveRenderArgs(guid, "{\"slot\":1}");
        ad.show();
        assertEquals("Interstitial.Show(\"" + guid + "\", {\"slot\":1})", lastJs());

        api.setHTML(guid, "<p>full</p>", "{\"closeButton\":true}", "cb3");
        // The activity is built from the Intent recorded as started, since Robolectric only
        // records it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
        InterstitialHtmlTag tag = (InterstitialHtmlTag) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String adJson = ((BaseTagAPI) shadowOf(tag).getJavascriptInterface("Android")).adJSONString();
        // The ad JSON takes json from the loaded response and closeButton from setHTML's params.
        assertTrue(adJson, adJson.contains("\"json\":{\"id\":5},\"closeButton\":true"));
        shadowOf(tag).getWebViewClient().onPageFinished(tag, "about:blank");
        assertEquals("callCallback(\"cb3\", null, \"ok\")", lastJs());

        api.callFunc(guid, "start", "true");
        assertEquals("start(true)", shadowOf(tag).getLastEvaluatedJavascript());
        // Back is forwarded to the page's OnBack and leaves the activity open. Only the tag's
        // onClose bridge call finishes it.
        activity.onBackPressed();
        assertEquals("javascript:window.OnBack();", shadowOf(tag).getLastLoadedUrl());

        assertFalse(activity.isFinishing());
        ((TagToAdAPI) shadowOf(tag).getJavascriptInterface("bravotra")).onClose();
        idle();
        assertTrue(activity.isFinishing());
    }
}
