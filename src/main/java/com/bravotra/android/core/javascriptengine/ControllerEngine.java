package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.JSInterface.LocalStorageAPI;
import com.bravotra.android.JSInterface.NetworkingAPI;
import com.bravotra.android.JSInterface.StorageAPI;
import com.bravotra.android.JSInterface.SystemAPI;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.logging.ReportsQueueManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The process-wide JavaScript controller: a JavascriptEngine whose WebView loads the controller
 * from the server and holds the bridges it calls. What is evaluated before the controller page has
 * finished loading is held back and run, in order, once it has.
 */
public class ControllerEngine extends JavascriptEngine {

    private static ControllerEngine instance = null;
    private static final ReentrantLock prefsLock = new ReentrantLock();

    private static final Map<String, BannerInner> banners = Collections.synchronizedMap(new HashMap<String, BannerInner>());
    private static final Map<String, InterstitialInner> interstitials = Collections.synchronizedMap(new HashMap<String, InterstitialInner>());
    private static final Map<String, InterstitialActivity> interstitialActivities = Collections.synchronizedMap(new HashMap<String, InterstitialActivity>());
    private static final Map<String, NativeInner> natives = Collections.synchronizedMap(new HashMap<String, NativeInner>());
    private static final Map<String, String> renderArgs = Collections.synchronizedMap(new HashMap<String, String>());

    private boolean mLoaded = false;
    private final List<Runnable> mPending = new ArrayList<>();

    private ControllerEngine(final Context context) {
        super(context);
        ReportsQueueManager.getInstance().initAnalyticsSession(context, null, null);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mWebView.addJavascriptInterface(new ControllerAPI(context, ControllerEngine.this, mMainHandler), "MFXController");
                mWebView.addJavascriptInterface(new ListenerAPI(context, mMainHandler), "MFXListener");
                mWebView.addJavascriptInterface(new NetworkingAPI(context, ControllerEngine.this), "MFXNetworking");
                mWebView.addJavascriptInterface(new StorageAPI(context), "MFXStorage");
                mWebView.addJavascriptInterface(new LocalStorageAPI(), "MFXLocalStorage");
                mWebView.addJavascriptInterface(new SystemAPI(context), "MFXSystem");
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        List<Runnable> pending;
                        synchronized (mPending) {
                            if (mLoaded)
                                return;
                            mLoaded = true;
                            pending = new ArrayList<>(mPending);
                            mPending.clear();
                        }
                        for (Runnable r : pending)
                            r.run();
                    }
                });
                MFXConfiguration.sharedInstance(context);
                mWebView.loadUrl(Constants.serverUrl() + Constants.SCRIPTS_PATH);
            }
        });
    }

    public static ControllerEngine getInstance() {
        return instance;
    }

    private static synchronized ControllerEngine getInstance(Context context) {
        if (instance == null)
            instance = new ControllerEngine(context.getApplicationContext());
        return instance;
    }

    @Override
    public void evaluate(final String script, final ValueCallback<String> callback) {
        synchronized (mPending) {
            if (!mLoaded) {
                mPending.add(new Runnable() {
                    @Override
                    public void run() {
                        ControllerEngine.super.evaluate(script, callback);
                    }
                });
                return;
            }
        }
        super.evaluate(script, callback);
    }

    /* ------------------------------ calls into the controller ------------------------------ */

    public static void callControllerFunc(Context context, String guid, String name) {
        getInstance(context).evaluate(name + "(" + quote(guid) + ")", null);
    }

    /** params is the JavaScript value the caller passes on as it is. */
    public static void callControllerFunc(Context context, String guid, String name, String params) {
        getInstance(context).evaluate(name + "(" + quote(guid) + ", " + params + ")", null);
    }

    public static void callControllerFunc(Context context, String guid, String name, String key, String value) {
        callControllerFunc(context, guid, name, new JSONObject(Collections.singletonMap(key, value)).toString());
    }

    /* --------------------------------- the ads, by guid --------------------------------- */

    public static void addBanner(BannerInner ad) {
        banners.put(ad.getGuid(), ad);
    }

    public static BannerInner getBannerByGUID(String guid) {
        return banners.get(guid);
    }

    public static void removeBannerFromMap(BannerInner ad) {
        banners.remove(ad.getGuid());
    }

    public static void addInterstitial(InterstitialInner ad) {
        interstitials.put(ad.getGuid(), ad);
    }

    public static InterstitialInner getInterstitialByGUID(String guid) {
        return interstitials.get(guid);
    }

    public static void removeInterstitialFromMap(InterstitialInner ad) {
        interstitials.remove(ad.getGuid());
    }

    public static void addInterstitialActivity(InterstitialActivity activity) {
        interstitialActivities.put(activity.getGuid(), activity);
    }

    public static InterstitialActivity getInterstitialActivityByGUID(String guid) {
        return interstitialActivities.get(guid);
    }

    public static void removeInterstitialActivityFromMap(InterstitialActivity activity) {
        interstitialActivities.remove(activity.getGuid());
    }

    public static void addNative(NativeInner ad) {
        natives.put(ad.getGuid(), ad);
    }

    public static NativeInner getNativeByGUID(String guid) {
        return natives.get(guid);
    }

    public static void saveRenderArgs(String guid, String args) {
        renderArgs.put(guid, args);
    }

    public static String getRenderArgs(String guid) {
        return renderArgs.get(guid);
    }

    /* ------------- one process-wide lock around each preference access (reentrant) ------------- */

    public static void aquirePrefsLock() {
        prefsLock.lock();
    }

    public static void releasePrefsLock() {
        prefsLock.unlock();
    }
}
