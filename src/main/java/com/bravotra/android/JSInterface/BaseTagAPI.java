/*
 * Exposes one ad tag to WebView JavaScript, which can read the tag's ad as a JSON string (or "{}"
 * when no tag was given) and write debug log lines.
 */
package com.bravotra.android.JSInterface;

import android.webkit.JavascriptInterface;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.tags.BaseTag;

public class BaseTagAPI {
	BaseTag mAdTag;
	
	
	public BaseTagAPI(BaseTag adTag)
	{
		mAdTag = adTag;
	}


	@JavascriptInterface public String adJSONString()
	{
		if(mAdTag != null)
		    return mAdTag.getAd().toString();
		else
			return "{}";
	}
	

	@JavascriptInterface public void log(String msg)
	{
		DLog.d("BravotraSDK", msg);
	}

}
