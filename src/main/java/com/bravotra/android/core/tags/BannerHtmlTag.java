/*
 * Banner ad rendered from an HTML string in the shared tag WebView. On construction it exposes a
 * "bravotra" bridge to the page and stores banner parameters in MFXStorage. The controller then
 * drives the page through callTagFunc and reads the ad description from getAd, which needs the
 * JSON response set beforehand by setJsonResp.
 */
package com.bravotra.android.core.tags;

import android.content.Context;
import android.graphics.Point;

import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.SizeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerHtmlTag extends BaseTag {

    private String jsonResp;
    private String mAdapterName = "core";

    public BannerHtmlTag(Context c, final String adapter, int w, int h, String html, String g, String inv, OnTagReadyCallback listener) throws Exception {
        super(c, w, h, html, g, inv, listener);

        BravotraSettings.getInstance(context);
        //interaction layer between controler and tag
        this.addJavascriptInterface(new TagToAdAPI(this), "bravotra");

        mHtml = html;

        setDefaultParams(adapter);

    }

    void setDefaultParams(String adapter) {

        // The size sent as feedback is the nearest supported fit for the requested dp size, while
        // adWidth and adHeight keep the requested values for getAd.
        Point adFeedbackSize = SizeUtils.getNearestFitSupported(new Point(adWidth, adHeight), false);
        MFXStorage.sharedInstance(context).setBasicParams(context, adapter);
        MFXStorage.sharedInstance(context).setBannerParams(adFeedbackSize.x, adFeedbackSize.y, mInvh);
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

    }

    public void closeTagAd() {
        destroy();
    }

    /**
     * Builds a call such as name "show" and params {"x":1} into show({"x":1}) and runs it on the
     * main thread: immediately when already there, otherwise by posting. The controller callback
     * reports "ok" as soon as the script is dispatched, without waiting for its result.
     */
    public void callTagFunc(String name, String params, final String cb_id){

        final BannerHtmlTag self = this;
        final String cbStr = String.format("%s(%s)", name, params);

        if(Thread.currentThread() == mainHandler.getLooper().getThread()) {

            self.evaluateJavascript(cbStr, null);
            if(cb_id != null) {
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }

        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if(cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== BannerHtmlTag calls callCallback for " + name + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }

    }

    public void setJsonResp(String resp) {
        jsonResp = resp;
    }

    @Override
    public JSONObject getAd() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("width", adWidth);
            obj.put("height", adHeight);
            // Parses the stored response; if it is not JSON object text, the exception is caught
            // and the result holds only width and height.
            obj.put("json", new JSONObject(jsonResp));
            obj.put("closeButton", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getAdType() {
        return "Banner";
    }
}
