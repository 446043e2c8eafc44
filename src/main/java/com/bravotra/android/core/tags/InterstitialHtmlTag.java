/*
 * Full-screen HTML ad shown inside an Activity. The constructor keeps the JSON response and
 * close-button flag for getAd, exposes the "bravotra" bridge, and stores interstitial and GDPR
 * parameters in MFXStorage. Closing the tag, whether through closeTagAd or onClose, finishes the
 * hosting activity on the main thread. notifyBackPressToJS forwards back presses to the page.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;

import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialHtmlTag extends BaseTag{

    /**
     * Reported to the controller as closeButton in getAd.
     */
    boolean closeOption = false;
    String jsonResp;
    Activity activity;

    public InterstitialHtmlTag(Activity c, final String adapter, String html, String g, String inv, String resp, int w, int h, boolean closeOption, HashMap<String, String> options, OnTagReadyCallback listener) throws Exception {
        super(c,w,h,html,g,inv,listener);

        activity = c;
        jsonResp = resp;
        this.closeOption = closeOption;

        //interaction layer between controler and tag
        this.addJavascriptInterface(new TagToAdAPI(this), "bravotra");

        MFXStorage.sharedInstance(context).setBasicParams(context, adapter);
        MFXStorage.sharedInstance(context).setInterstitialParams(w, h, mInvh, false, null);
        MFXStorage.sharedInstance(context).setGDPRParams(context);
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

        // Posted so finish runs on the main thread whatever thread called onClose.
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                activity.finish();
            }
        });
    }

    /**
     * Runs name(params) in the page on the main thread, directly or posted, then answers a
     * non-null cb_id with "ok" without waiting for the script.
     */
    public void callTagFunc(String name, String params, final String cb_id){

        final InterstitialHtmlTag self = this;
        final String cbStr = String.format("%s(%s)", name, params);

        if(Thread.currentThread() == mainHandler.getLooper().getThread()){

            self.evaluateJavascript(cbStr, null);

            if(cb_id != null) {
                DLog.v("BravotraSDK", "dbg: ### <== " + "InterstitialHtmlTag calls callCallback for "+ name + " ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }

        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(cbStr, null);

                    if(cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== " + "InterstitialHtmlTag calls callCallback for "+ name + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }

    public void closeTagAd(){
        // Unlike the banner tags, this does not destroy the WebView; it finishes the activity.
        onClose();
    }

    public void load() {

    }

    @Override
    public JSONObject getAd() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("width", adWidth);
            obj.put("height", adHeight);
            // Text that is not a JSON object throws here, leaving only width and height in the
            // result.
            obj.put("json", new JSONObject(jsonResp));
            obj.put("closeButton", closeOption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getAdType() {
        return "Interstitial";
    }

    public void notifyBackPressToJS(){

        // Calls the page's window.OnBack directly; loadUrl belongs on the main thread, so callers
        // invoke this from there, such as from the activity's back handling.
        String javascriptMethod = "javascript:window.OnBack();";
        this.loadUrl(javascriptMethod);
    }
}
