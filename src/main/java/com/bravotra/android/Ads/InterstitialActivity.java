package com.bravotra.android.Ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialHtmlTag;

/**
 * Shows the tag of the InterstitialInner whose guid it is started with, full screen.
 */
public class InterstitialActivity extends Activity {

    public static final String EXTRA_GUID = "guid";

    private String mGuid;
    private InterstitialHtmlTag mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuid = getIntent().getStringExtra(EXTRA_GUID);
        InterstitialInner ad = ControllerEngine.getInterstitialByGUID(mGuid);
        if (ad == null) {
            finish();
            return;
        }
        ControllerEngine.addInterstitialActivity(this);
        final String cbId = ad.getCbId();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        try {
            mTag = new InterstitialHtmlTag(this, "core", ad.getHtml(), mGuid, ad.getInvh(), ad.getAdResponse(),
                    (int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density), ad.hasCloseButton(), null,
                    new BaseTag.OnTagReadyCallback() {
                        @Override
                        public void onTagReady(BaseTag tag) {
                            if (cbId != null)
                                ControllerEngine.getInstance().callControllerCallback(cbId, null, "ok");
                        }
                    });
            setContentView(mTag);
        } catch (Exception e) {
            ReportsQueueManager.getInstance().addCrashLog(e);
            finish();
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public void callTagFunc(String name, String params, String cb_id) {
        if (mTag != null)
            mTag.callTagFunc(name, params, cb_id);
    }

    public void closeTagAd() {
        if (mTag != null)
            mTag.closeTagAd();
    }

    @Override
    public void onBackPressed() {
        if (mTag != null)
            mTag.notifyBackPressToJS();
    }

    @Override
    protected void onDestroy() {
        ControllerEngine.removeInterstitialActivityFromMap(this);
        if (mTag != null)
            mTag.destroy();
        super.onDestroy();
    }
}
