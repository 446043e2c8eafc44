/*
 * Base WebView for ad tags. The constructor starts the reporting session, stores size, ids and
 * HTML, then configures the view and loads the HTML at once. It registers four JavaScript bridges
 * and fires the ready callback once, on the first page finish. It turns link navigation into click
 * reports to the controller, but only after a touch. Subclasses supply the ad description, type
 * and close behaviour, and run controller requests through callTagFunc on mainHandler.
 */
package com.bravotra.android.core.tags;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.android.JSInterface.BaseTagAPI;
import com.bravotra.android.JSInterface.StorageAPI;
import com.bravotra.android.JSInterface.SystemAPI;
import com.bravotra.android.JSInterface.TagToControllerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.LayoutUtils;

import org.json.JSONObject;

public abstract class BaseTag extends WebView {

    String mGuid;
    String mHtml = "";
    String mInvh = "";
    int adWidth;
    int adHeight;
    OnTagReadyCallback readyCB = null;
    /**
     * Set on the first onPageFinished so later page finishes do not call readyCB again.
     */
    boolean ready;
    Handler mainHandler;
    Context context;

    /**
     * Set by any touch and cleared after a click is reported, so only navigation that follows a
     * touch counts as a click.
     */
    boolean userInteraction = false;

    public BaseTag(Context c, int w, int h, String html, String g, String inv, OnTagReadyCallback listener) throws Exception {
        super(c);

        //init the reporting
        ReportsQueueManager.getInstance().initAnalyticsSession(c,inv, null);
        //register the reporter
        BravoTraReport.register(c);

        ready = false;
        mGuid = g;
        mHtml = html;
        mInvh = inv;
        context = c;
        adWidth = w;
        adHeight = h;
        mainHandler = new Handler(context.getMainLooper());

        readyCB = listener;
        // init runs inside this constructor and calls the subclass getAdType before the subclass
        // constructor body has run, so overrides must not depend on subclass fields.
        init();

    }

    protected void init() {

        // Size is given in dp and converted to pixels for the layout.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutUtils.convertDpToPixel(adWidth, context), LayoutUtils.convertDpToPixel(adHeight, context)));
        setWebViewSettings(this);

    }

    private void setWebViewSettings(BaseTag self) {

        self.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging is switched on only for debuggable app builds on KitKat or later.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        self.getSettings().setJavaScriptEnabled(true);
        self.getSettings().setAppCacheEnabled(true);
        self.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            self.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets ad media start without a user gesture.
            self.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Multiple windows are only enabled up to KitKat, matching the onCreateWindow handling
            // below, which only acts on those versions.
            self.getSettings().setSupportMultipleWindows(true);
        }

        //interaction layer between controler and javascript
        this.addJavascriptInterface(new BaseTagAPI(this), "Android");
        // Uses mGuid and getAdType, both available before this point.
        this.addJavascriptInterface(new TagToControllerAPI(context, mGuid,getAdType()), "MFXController");
        this.addJavascriptInterface(new SystemAPI(context), "MFXSystem");
        this.addJavascriptInterface(new StorageAPI(context), "MFXStorage");


        self.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                if(ready){
                    return;
                }

                ready = true;
                if(readyCB != null) {
                    readyCB.onTagReady(self);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true in every branch keeps the tag on its own page; navigation is only
                // reported, and only when it follows a touch.
                if(!userInteraction){
                    return true;
                }

                ControllerEngine.callControllerFunc(context, mGuid, getAdType() + "Listener.Clicked", "url", url);
                userInteraction = false;

                return true;
            }
        });

        self.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts, confirms and prompts are cancelled without any dialog being shown.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                if (!isDialog && isUserGesture) {

                    // A throwaway WebView receives the new window so that the URL it starts
                    // loading can be reported as a click; it is never attached to a layout here.
                    WebView destination = new WebView(context);
                    destination.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                            if(userInteraction){

                                ControllerEngine.callControllerFunc(context, mGuid, getAdType() + "Listener.Clicked", "url", url);
                                userInteraction = false;
                            }
                            super.onPageStarted(view, url, favicon);
                        }
                    });

                    WebViewTransport wvTransport = (WebViewTransport) resultMsg.obj;
                    wvTransport.setWebView(destination);
                    resultMsg.sendToTarget();
                    return true;
                }
            }

                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

        });

        self.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                userInteraction = true;
                // Returning false leaves the touch to the WebView so links still respond.
                return false;
            }
        });


        doLoadHtml(mHtml);
    }


    public void doLoadHtml(String in_html) {

        mHtml = in_html;
        // Used when null is passed.
        String html = "<html><body></body></html";
        if (mHtml != null) {
            html = mHtml;
        }
        // The page is sent as base64 so characters like # and % in the HTML are not read as URL
        // syntax by loadData; getBytes uses the platform default charset.
        String encodedHtml = Base64.encodeToString(html.getBytes(),
                Base64.NO_PADDING);

        this.loadData(encodedHtml, "text/html", "base64");

    }



    public abstract JSONObject getAd();

    public abstract String getAdType();

    public abstract void onSuccess();

    public abstract void onFail(String m);

    public abstract void onComplete();

    public abstract void onFinished();

    public abstract void onClick(String url);

    public abstract void onClose();

    /**
     * Implementations run name(params) in the page and answer cb_id through the controller.
     */
    public abstract void callTagFunc(String name, String params, String cb_id);

    public abstract void closeTagAd();

    public interface OnTagReadyCallback {

        public void onTagReady(BaseTag tag);

    }

}
