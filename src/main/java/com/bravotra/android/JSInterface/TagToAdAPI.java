/*
 * Relays ad lifecycle callbacks from tag JavaScript in a WebView to the BaseTag given at
 * construction, each method passing its argument unchanged to the BaseTag method of the same name.
 * When the tag is null every call does nothing, so scripts can call these without error.
 */
package com.bravotra.android.JSInterface;

import android.webkit.JavascriptInterface;

import com.bravotra.android.core.tags.BaseTag;

public class TagToAdAPI {
    BaseTag mAdTag;
    
    public TagToAdAPI(BaseTag adTag) {
        mAdTag = adTag;
    }
    
    @JavascriptInterface
    public void onSuccess() {
        if (mAdTag != null) {
            mAdTag.onSuccess();
        }
    }
    
    @JavascriptInterface
    public void onFail(String errMessage) {
        if (mAdTag != null) {
            mAdTag.onFail(errMessage);
        }
    }
    
    @JavascriptInterface
    public void onComplete() {
        if (mAdTag != null) {
            mAdTag.onComplete();
        }
    }
    
    @JavascriptInterface
    public void onFinished() {
        if (mAdTag != null) {
            mAdTag.onFinished();
        }
    }
    
    @JavascriptInterface
    public void onClick(String clickUrl) {
        if (mAdTag != null) {
            mAdTag.onClick(clickUrl);
        }
    }
    
    @JavascriptInterface
    public void onClose() {
        if (mAdTag != null) {
            mAdTag.onClose();
        }
    }
}
