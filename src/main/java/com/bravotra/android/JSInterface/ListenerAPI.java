/*
 * Relays ad lifecycle events from the JavaScript controller to the native ad objects' listeners.
 * Each bridge method records the event with ReportsQueueManager, looks the ad up by its GUID in
 * ControllerEngine, and reads that ad's listener. Only when both the ad and the listener exist
 * does it post a BravoTraRunnable to mMainHandler, which calls the matching listener method on the
 * handler's thread. Banner events go to BannerInner, interstitial and rewarded events both go to
 * InterstitialInner and its listener, and native events go to NativeInner. The loaded handlers for
 * interstitial and rewarded store the controller's response on the ad before notifying, while
 * nativeReady hands its response to the ad and posts nothing.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

@SuppressWarnings("unused, unchecked")
public class ListenerAPI {

    Context mContext;
    /**
     * Every listener callback goes through this handler, so listeners run on its looper's thread
     * rather than on the thread that invoked the bridge method. Because these are posts, each
     * callback runs some time after the bridge method has already returned.
     */
    Handler mMainHandler;

    /**
     * Both arguments are stored as given. mContext is used only to build each BravoTraRunnable.
     */
    public ListenerAPI(Context context, Handler handler){
        mContext = context;
        mMainHandler = handler;
    }

    /********************************************* Banner *********************************************/
    @JavascriptInterface
    public void bannerFailed(String guid, final String reason){

        // The controller's call is traced first with both arguments, so it shows up in the verbose
        // log even when the GUID turns out to be unknown.
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFailed("+guid+", "+reason+") ###");
        // The failure reason is joined into the event text, so each distinct reason gives a
        // distinct message: a reason x is recorded as "onBannerError: x" under the "banner"
        // category.
        ReportsQueueManager.getInstance().addEventLog("onBannerError: "+reason, "banner", ReportsQueueManager.getLineNumber());
        // If ControllerEngine has no banner under this GUID, or the banner has no listener, the
        // call ends after logging and nothing is delivered; no error is raised back to script.
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            // The listener is read now, on the calling thread, and captured by the runnable. If
            // the ad's listener is replaced before the post runs, the one read here still receives
            // the callback.
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                // reason and bannerAd are final so the anonymous runnable can capture them; the
                // same pattern is used by every handler below.
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        // This entry is written when the callback actually runs on the handler's
                        // thread, so comparing it with the earlier trace shows how long the post
                        // waited in the queue.
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerLoadFailed("+reason+") ###");
                        listener.onBannerLoadFailed(bannerAd, reason);
                    }
                });
            }
        }
    }

    /**
     * Same lookup-and-post path as bannerFailed, but the listener receives only the ad object,
     * with no payload from the controller.
     */
    @JavascriptInterface
    public void bannerLoaded(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerLoaded("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerLoaded","banner", ReportsQueueManager.getLineNumber());
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerLoaded() ###");
                        listener.onBannerLoaded(bannerAd);
                    }
                });
            }
        }
    }

    /**
     * Reports that the banner was displayed. The event log text is fixed, so repeated calls for
     * the same GUID produce identical entries, and each one is delivered to the listener.
     */
    @JavascriptInterface
    public void bannerShown(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerShown("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerShown","banner", ReportsQueueManager.getLineNumber());
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerShown() ###");
                        listener.onBannerShown(bannerAd);
                    }
                });
            }
        }
    }

    /**
     * The url from the controller is handed to the listener unchanged. Only the GUID appears in
     * the trace, and neither the GUID nor the url is part of the event log text.
     */
    @JavascriptInterface
    public void bannerClicked(String guid, final String url){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClicked("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerClicked","banner", ReportsQueueManager.getLineNumber());
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerClicked() ###");
                        listener.onBannerClicked(bannerAd, url);
                    }
                });
            }
        }
    }

    /**
     * Finished and closed are separate controller events with separate listener methods. This code
     * imposes no order between them; each is delivered whenever the controller reports it.
     */
    @JavascriptInterface
    public void bannerFinished(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFinished("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerFinished","banner", ReportsQueueManager.getLineNumber());
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerFinished() ###");
                        listener.onBannerFinished(bannerAd);
                    }
                });
            }
        }
    }

    /**
     * Posts are delivered in the order they reach the handler, so a close reported after a finish
     * for the same banner reaches the listener after it.
     */
    @JavascriptInterface
    public void bannerClosed(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClosed("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerClosed","banner", ReportsQueueManager.getLineNumber());
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null) {
            final BannerInner.BannerInnerListener listener = bannerAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onBannerClosed() ###");
                        listener.onBannerClosed(bannerAd);
                    }
                });
            }
        }
    }

    /******************************************* Interstitial *****************************************/
    @JavascriptInterface
    public void interstitialFailed(String guid, final String reason){

        // Interstitial events follow the banner pattern, but the GUID is resolved through
        // getInterstitialByGUID. An event is therefore delivered only if ControllerEngine holds an
        // InterstitialInner under that GUID.
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFailed("+guid+", "+reason+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialError: "+reason, "interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialLoadFailed("+reason+") ###");
                        listener.onInterstitialLoadFailed(interstitialAd, reason);
                    }
                });
            }
        }
    }

    /**
     * The response string from the controller is neither traced nor written to the event log; it
     * is only stored on the ad.
     */
    @JavascriptInterface
    public void interstitialLoaded(String guid, String response){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialLoaded("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialLoaded", "interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            // The response is stored on the calling thread before the post, so when
            // onInterstitialLoaded runs the ad already holds it. It is stored even when no
            // listener is set.
            interstitialAd.setAdResponse(response);
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialLoaded() ###");
                        listener.onInterstitialLoaded(interstitialAd);
                    }
                });
            }
        }
    }

    /**
     * Same path as bannerShown, resolved against interstitials.
     */
    @JavascriptInterface
    public void interstitialShown(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialShown("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialShown","interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialShown() ###");
                        listener.onInterstitialShown(interstitialAd);
                    }
                });
            }
        }
    }

    /**
     * As with banner clicks, the url goes to the listener as given and only the GUID is traced.
     */
    @JavascriptInterface
    public void interstitialClicked(String guid, final String url){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClicked("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialClicked","interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialClicked() ###");
                        listener.onInterstitialClicked(interstitialAd, url);
                    }
                });
            }
        }
    }

    /**
     * Delivered through onInterstitialFinished; the rewarded handlers below reach this same
     * listener method.
     */
    @JavascriptInterface
    public void interstitialFinished(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFinished("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialFinished","interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialFinished() ###");
                        listener.onInterstitialFinished(interstitialAd);
                    }
                });
            }
        }
    }

    /**
     * Delivered through onInterstitialClosed on the handler's thread, after the event has been
     * logged on the calling thread.
     */
    @JavascriptInterface
    public void interstitialClosed(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClosed("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialClosed","interstitial", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onInterstitialClosed() ###");
                        listener.onInterstitialClosed(interstitialAd);
                    }
                });
            }
        }
    }

    /******************************************* Rewarded Video *****************************************/
    @JavascriptInterface
    public void rewardedFailed(String guid, final String reason){

        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedFailed("+guid+", "+reason+") ###");
        // Only the "rewarded" log category and the message texts mark this as a rewarded event.
        // Everything after this line matches interstitialFailed.
        ReportsQueueManager.getInstance().addEventLog("onrewardedError: "+reason, "rewarded", ReportsQueueManager.getLineNumber());
        // Rewarded ads are looked up as InterstitialInner, so the listener gets
        // onInterstitialLoadFailed, the same callback an interstitial failure produces.
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        // The dispatch log names onRewardedLoadFailed, but the callback invoked
                        // below is onInterstitialLoadFailed.
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedLoadFailed("+reason+") ###");
                        listener.onInterstitialLoadFailed(interstitialAd, reason);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void rewardedLoaded(String guid, String response){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedLoaded("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedLoaded", "rewarded", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            // As in interstitialLoaded, the response is set on the ad before the post, so it is
            // already present when the listener runs.
            interstitialAd.setAdResponse(response);
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedLoaded() ###");
                        // A rewarded load reaches the listener as onInterstitialLoaded.
                        listener.onInterstitialLoaded(interstitialAd);
                    }
                });
            }
        }
    }

    /**
     * rewardedShown, rewardedClicked, rewardedFinished and rewardedClosed each forward to the
     * interstitial callback of the same stage: shown, clicked, finished and closed.
     */
    @JavascriptInterface
    public void rewardedShown(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedShown("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedShown","rewarded", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedShown() ###");
                        listener.onInterstitialShown(interstitialAd);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void rewardedClicked(String guid, final String url){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedClicked("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedClicked","rewarded", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedClicked() ###");
                        // The click url is passed through unchanged, exactly as in
                        // interstitialClicked.
                        listener.onInterstitialClicked(interstitialAd, url);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void rewardedFinished(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedFinished("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedFinished","rewarded", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedFinished() ###");
                        listener.onInterstitialFinished(interstitialAd);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void rewardedClosed(String guid){
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedClosed("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedClosed","rewarded", ReportsQueueManager.getLineNumber());
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interstitialAd != null) {
            final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onRewardedClosed() ###");
                        listener.onInterstitialClosed(interstitialAd);
                    }
                });
            }
        }
    }

    /******************************************** Native Ad *********************************************/
    @JavascriptInterface
    public void nativeError(String guid, final String reason){

        // On the bridge this event is named nativeError, but it reaches the listener as
        // onNativeLoadFailed, and the log message says onNativeError.
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeError("+guid+", "+reason+") ###");
        ReportsQueueManager.getInstance().addEventLog("onNativeError: "+reason, "native", ReportsQueueManager.getLineNumber());
        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if(nativeAd != null) {
            final NativeInner.NativeInnerListener listener = nativeAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onNativeLoadFailed("+reason+") ###");
                        listener.onNativeLoadFailed(nativeAd, reason);
                    }
                });
            }
        }
    }

    /**
     * Unlike the other loaded events, this method posts nothing. The raw response goes straight to
     * handleAdResponse on the bridge's calling thread, and this method itself calls no listener.
     */
    @JavascriptInterface
    public void nativeReady(String guid, String resp) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeReady("+guid+") ###");
        // The event is recorded as loaded before the response has been handled, and it is recorded
        // even if the GUID is unknown.
        ReportsQueueManager.getInstance().addEventLog("onNativeLoaded","native", ReportsQueueManager.getLineNumber());
        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if (nativeAd != null) {
            nativeAd.handleAdResponse(resp);
        }
    }

    /**
     * Native clicks carry no url from the controller, unlike banner and interstitial clicks, so
     * the listener receives only the ad.
     */
    @JavascriptInterface
    public void nativeClick(String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeClick("+guid+") ###");
        ReportsQueueManager.getInstance().addEventLog("onNativeClick","native", ReportsQueueManager.getLineNumber());
        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if (nativeAd != null) {
            final NativeInner.NativeInnerListener listener = nativeAd.getListener();
            if(listener != null){
                mMainHandler.post(new BravoTraRunnable(mContext) {
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK","dbg: >>>> ### onNativeClicked() ###");
                        listener.onNativeClicked(nativeAd);
                    }
                });
            }
        }
    }


}
