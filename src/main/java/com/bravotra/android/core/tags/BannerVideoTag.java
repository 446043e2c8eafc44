/*
 * Banner-sized video ad whose page plays a list of VAST entries. The constructor keeps the VAST
 * array text, exposes the "bravotra" bridge and stores size and GDPR parameters in MFXStorage.
 * getAd hands the controller that array with muted, non-fullscreen playback, and callTagFunc runs
 * controller requests in the page. onPauseVideo and onResumeVideo pair the WebView's own pause and
 * resume with page-level calls.
 */
package com.bravotra.android.core.tags;

import android.content.Context;

import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerVideoTag extends BaseTag{

    String vastArray;
    Context mCtx;

    private String mAdapterName = "core";

    public BannerVideoTag(Context c, final String adapter, String html, int w, int h, String vast, String g, String inv, OnTagReadyCallback listener) throws Exception {
        super(c, w, h, html, g, inv, listener);

        mCtx = c;
        // Kept as text and only parsed in getAd, so an invalid array surfaces there rather than
        // here.
        vastArray = vast;

        //interaction layer between controler and tag
        this.addJavascriptInterface(new TagToAdAPI(this), "bravotra");

        MFXStorage.sharedInstance(context).setBasicParams(context, adapter);
        MFXStorage.sharedInstance(context).setInterstitialParams(w, h, mInvh, false, null);
        MFXStorage.sharedInstance(context).setGDPRParams(context);
    }
    @Override
    public JSONObject getAd() {
        JSONObject obj = new JSONObject();
        try {
            // vastArray goes in first, so text that is not a JSON array leaves the returned object
            // empty.
            obj.put("vastArray", new JSONArray(vastArray));
            obj.put("muted", true);
            obj.put("fullscreen", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getAdType() {
        return "Banner";
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFail(String m) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onClick(String url) {

    }

    @Override
    public void onClose() {

    }


    /**
     * Same dispatch as the other tags: name(params) is evaluated on the main thread, directly or
     * by posting, and a non-null cb_id is answered with "ok" right after dispatch.
     */
    public void callTagFunc(String name, String params, final String cb_id){

        final String cbStr = String.format("%s(%s)", name, params);
        final BannerVideoTag self = this;
        DLog.v("BravotraSDK", "dbg: ### ==> BannerVideoTag calls " + cbStr );

        if(Thread.currentThread() == mainHandler.getLooper().getThread()) {

            self.evaluateJavascript(cbStr, null);
            if(cb_id != null) {
                DLog.v("BravotraSDK", "dbg: ### <== " + "BannerVideoTag calls callCallback for " + name + " ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }

        } else{

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if(cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== " + "BannerVideoTag calls callCallback for " + name + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }

    public void load() {

    }

    public void closeTagAd(){
        destroy();
    }

    public void onPauseVideo() {

        // The WebView is paused at once on the calling thread, and the page's pause hook is then
        // queued; the guard skips pages that define no window.pause.
        onPause();

        final BannerVideoTag self = BannerVideoTag.this;

        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                String javascriptMethod = "javascript:if(window.pause) window.pause();";
                self.loadUrl(javascriptMethod);

            }
        });
    }

    public void onResumeVideo() {

        final BannerVideoTag self = BannerVideoTag.this;

        // The page's resume hook runs before the WebView itself resumes, both inside one posted
        // task so they keep that order.
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                String javascriptMethod = "javascript:if(window.resume) window.resume();";
                self.loadUrl(javascriptMethod);
                self.onResume();

            }
        });
    }
}
