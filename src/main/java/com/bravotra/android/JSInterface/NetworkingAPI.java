/*
 * Exposes networking, logging, timeouts and video-URL caching to script by forwarding each call to
 * a JavascriptEngine or a ProxyFactory. When no engine is set, require and getResponse return an
 * empty string and the void calls do nothing.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;

@SuppressWarnings("unused")

public class NetworkingAPI {

	private JavascriptEngine mEngine = null;
	private ProxyFactory proxy;

	public NetworkingAPI(Context context, JavascriptEngine engine){
		mEngine = engine;
		// The proxy is obtained once, from the context, when the object is constructed.
		proxy = ProxyFactory.getOurProxy(context);
	}

	@JavascriptInterface
	public String require(String sourceURL){

		if(mEngine != null){
			return mEngine.require(sourceURL);
		}else{
			return "";
		}
	}

	@JavascriptInterface
	public String getResponse(String key){

		if(mEngine != null){
			return mEngine.getResponse(key);
		}else{
			return "";
		}
	}

	@JavascriptInterface
	public void request(String url, String params, String method, String cb_id) {

		if(mEngine != null){
			mEngine.request(url, params, method, cb_id);
		}
	}

	@JavascriptInterface
	public void requestJSON(String url, String params, String method, String cb_id) {

		if(mEngine != null){
			mEngine.requestJSON(url, params, method, cb_id);
		}
	}

	@JavascriptInterface
	public void log(String msg){

		// Script messages are written under the same log tag the listener bridge uses.
		DLog.d("BravotraSDK", msg);
	}

	@JavascriptInterface
	public void MFTimeout(String cb_id, int timeoutInMillisecs){

		if(mEngine != null){
			mEngine.MFTimeout(cb_id, timeoutInMillisecs);
		}
	}

	@JavascriptInterface
	public String cacheVideoURL(String url){
		if(proxy != null){
			return proxy.getOurProxyUrl(url, false);
		}else{
			// Without a proxy, script gets back the URL it passed in, unchanged.
			return url;
		}
	}

}
