/*
 * Bridges the JavaScript controller to the SDK's ads. Each call names an ad by guid, which
 * ControllerEngine's static lookups resolve to a banner, an interstitial or an interstitial
 * activity. The matched object then receives HTML, a tag function call, a refresh timer or a
 * close. A guid matching none of them is silently ignored. Calls addressed to "MFXController"
 * become script evaluated by the controller engine on the handler's thread. Publication data and
 * refresh rates come from the MFXConfiguration shared instance built from the stored context.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.json.JSONObject;

public class ControllerAPI {
	Context mContext;
	ControllerEngine mControllerEngine;
	/**
	 * Its looper's thread is where controller script is evaluated; callFunc needs it non-null.
	 */
	Handler mMainHandler;
	
	
	
	public ControllerAPI(Context context, ControllerEngine controllerEngine, Handler mainHandler)
	{
		mContext = context;
		mControllerEngine = controllerEngine;
		mMainHandler = mainHandler;
	}
	
	
	
	@JavascriptInterface public void SaveRenderArgs(String guid, String renderArgs)
	{
		ControllerEngine.saveRenderArgs(guid, renderArgs);
	}
	
	
	
	
	
	@JavascriptInterface public String readPublication(String invh)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls readPublication(" + invh + ") ###");
		JSONObject res = null;
		
		// Without a context, or when the configuration has no publication for this hash,
		// JavaScript gets "{}" rather than null.
		if(mContext != null)
		 res = MFXConfiguration.sharedInstance(mContext).getPublicationForInvh(invh);
		
		if (res == null)
		{
			DLog.e("BravotraSDK","dbg: ### No publication for hash code ###");
			res = new JSONObject();
		}
		
		return res.toString();
	}
	
	

	@JavascriptInterface public void setHTML(String guid, String html, String params, String cb_id)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls setHTML(" + guid + ") ###");
		BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		// Banners are looked up before interstitials, so a guid registered as both only reaches
		// the banner.
		if (bannerAd != null){			
			bannerAd.setTagHTML(guid, html,params, cb_id);
			return;
		}
		InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(guid);
		if (interAd != null){
			interAd.setTagHTML(guid, html,params, cb_id);
			return;
		}
	}
	
	
	@JavascriptInterface public void callFunc(String guid, String name, String params)
	{
		// The shorter overload passes no callback id.
		callFunc(guid,name,params,null);
	}
	
	
	@JavascriptInterface public void callFunc(String guid, String name, String params,String cb_id)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls callFunc(" + guid + ", " + name + ") ###");
		
		// The comparison ignores case, so "mfxcontroller" also targets the controller itself.
		if (guid.equalsIgnoreCase("MFXController"))
		{
			// Below KitKat a controller-targeted call is dropped, but the method still returns
			// without trying the ad lookups.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// params is spliced in as raw script text, so it must already be valid argument
				// syntax; for example name "onReady" with params "1,'a'" evaluates onReady(1,'a').
				final String cbStr = String.format("%s(%s)", name, params);
				DLog.v("BravotraSDK","dbg: ### CONTROLLER calls " + cbStr + " ###");
				// JavaScript bridge calls can arrive on a background thread; evaluation is run
				// directly only when already on the handler's thread, otherwise it is posted
				// there.
				if (Thread.currentThread() == mMainHandler.getLooper().getThread())
					mControllerEngine.evaluate(cbStr, null);
				else
				{
					mMainHandler.post(new Runnable() {
						@Override public void run() {
							mControllerEngine.evaluate(cbStr, null);
						}
				  });
				}
			}
			return;
		}
		
		
		BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		if (bannerAd != null){
			bannerAd.callTagFunc(name, params, cb_id);
			return;
		}
		
		InterstitialActivity interActivity = ControllerEngine.getInterstitialActivityByGUID(guid);
		if (interActivity != null){
			interActivity.callTagFunc(name, params, cb_id);
			return;
		}
	}
	
	
	@JavascriptInterface public void SetRefreshTimeout(String guid)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls SetRefreshTimeout(" + guid + ") ###");
		
		BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		if (bannerAd != null){
			
			int refreshRateFromCfg = MFXConfiguration.sharedInstance(mContext).getRefreshRateConfig(mContext);
			int refreshRateFromApp = bannerAd.getAppRefreshRate();
			int refreshRateFromPub = MFXConfiguration.sharedInstance(mContext).getPublicationRefreshPeriod(bannerAd.getInvh());
			
			// Precedence is publication over app over config, where -1 means "not set"; for
			// example config 30, app -1, publication 60 gives 60.
			int nextRefreshIn = refreshRateFromCfg;
			
			if(refreshRateFromApp != -1)
				nextRefreshIn = refreshRateFromApp;
			if(refreshRateFromPub != -1)
				nextRefreshIn  = refreshRateFromPub;
			
			// An app rate of 0 disables refresh even when the publication supplies a rate, for
			// example app 0 and publication 45 schedule nothing.
			if(nextRefreshIn != 0 && refreshRateFromApp != 0)
			    bannerAd.triggerRefreshIn(nextRefreshIn);
			
		}

	}
	
	
	@JavascriptInterface public void CloseAd(String guid)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls CloseAd(" + guid + ") ###");
		
		BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		if (bannerAd != null){
			bannerAd.closeTagAd();
			ControllerEngine.removeBannerFromMap(bannerAd);
			return;
		}
		InterstitialActivity interActivity = ControllerEngine.getInterstitialActivityByGUID(guid);
		if (interActivity != null){
			interActivity.closeTagAd();
			ControllerEngine.removeInterstitialActivityFromMap(interActivity);
			return;
		}
		
		
		// A plain interstitial is only dropped from the engine's map; nothing is closed on it.
		InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		if (interstitialAd != null){
			ControllerEngine.removeInterstitialFromMap(interstitialAd);
			return;
		}
	}
	
	
	@JavascriptInterface public void KillWV(String guid)
	{
		DLog.v("BravotraSDK","dbg: ### CONTROLLER calls KillWV(" + guid + ") ###");
		
		BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		if (bannerAd != null){
			// nothing here
			return;
		}
		InterstitialActivity interActivity = ControllerEngine.getInterstitialActivityByGUID(guid);
		if (interActivity != null){
			// nothing here
			return;
		}
		
	}
	
	
	
}
