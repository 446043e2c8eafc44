/*
 * Lets tag JavaScript call controller functions through ControllerEngine. The guid sent by the
 * script only decides whether the call is routed. The call itself goes to the guid fixed at
 * construction, and function names beginning with "Banner" are renamed for the configured ad type.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

public class TagToControllerAPI {
    
    Context context;
    String mGuid;
    String mType;
    
    public TagToControllerAPI(Context context, String guid, String forType) {
        this.context = context;
        mGuid = guid;
        mType = forType;
    }
    @JavascriptInterface
    public void callFunc(String guid, String name) {
        callFunc(guid, name, null);
    }
    
    @JavascriptInterface
    public void callFunc(String guid, String in_name, String params) {
        String name = in_name;
        // The six-character "Banner" prefix is swapped for mType: with mType "Interstitial",
        // "BannerDidLoad" becomes "InterstitialDidLoad".
        if (in_name.startsWith("Banner")) {
            name = mType + in_name.substring(6);
        }
        
        DLog.v(DLog.MAIN_TAG, "dbg: ### TAG calls callFunc(" + guid + ", " + name + ", " + params + ") ###");
        
        // Only the "MFXController" target, in any case, is routed; calls to other guids are logged
        // and dropped.
        if (guid.equalsIgnoreCase("MFXController")) {
            // JavaScript may pass null, "null" or "undefined" for a missing argument; all three
            // choose the call without parameters.
            if (params == null || params.equalsIgnoreCase("null") || params.equalsIgnoreCase("undefined")) {
                ControllerEngine.callControllerFunc(context, mGuid, name);
            } else {
                ControllerEngine.callControllerFunc(context, mGuid, name, params);
            }
        }
                
    }
}
