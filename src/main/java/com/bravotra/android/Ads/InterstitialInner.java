package com.bravotra.android.Ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import java.util.UUID;

/**
 * An interstitial (or rewarded) ad: the app loads it, then shows it; it is shown full screen in an
 * InterstitialActivity.
 */
public class InterstitialInner {

    public interface InterstitialInnerListener {
        void onInterstitialLoadFailed(InterstitialInner ad, String reason);
        void onInterstitialLoaded(InterstitialInner ad);
        void onInterstitialShown(InterstitialInner ad);
        void onInterstitialClicked(InterstitialInner ad, String url);
        void onInterstitialFinished(InterstitialInner ad);
        void onInterstitialClosed(InterstitialInner ad);
    }

    private final String mGuid = UUID.randomUUID().toString();
    private final Context mContext;
    private final String mInvh;
    private final boolean mRewarded;
    private final InterstitialInnerListener mListener;
    private volatile String mAdResponse;
    private volatile String mHtml;
    private volatile String mCbId;
    private volatile boolean mCloseButton;

    public InterstitialInner(Context context, String invh, boolean rewarded, InterstitialInnerListener listener) {
        mContext = context;
        mInvh = invh;
        mRewarded = rewarded;
        mListener = listener;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public InterstitialInnerListener getListener() {
        return mListener;
    }

    public void setAdResponse(String response) {
        mAdResponse = response;
    }

    public String getAdResponse() {
        return mAdResponse;
    }

    String getHtml() {
        return mHtml;
    }

    String getCbId() {
        return mCbId;
    }

    boolean hasCloseButton() {
        return mCloseButton;
    }

    public void load() {
        ControllerEngine.addInterstitial(this);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        MFXStorage.sharedInstance(mContext).setInterstitialParams((int) (dm.widthPixels / dm.density),
                (int) (dm.heightPixels / dm.density), mInvh, mRewarded, null);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        ControllerEngine.callControllerFunc(mContext, mGuid, "Interstitial.Load", "invh", mInvh);
    }

    /** Hands the render args the controller saved for this ad back to it. */
    public void show() {
        ControllerEngine.callControllerFunc(mContext, mGuid, "Interstitial.Show", String.valueOf(ControllerEngine.getRenderArgs(mGuid)));
    }

    public void setTagHTML(String guid, String html, String params, String cb_id) {
        mHtml = html;
        mCbId = cb_id;
        mCloseButton = BannerInner.parseParams(params).optBoolean("closeButton", false);
        Intent intent = new Intent(mContext, InterstitialActivity.class).putExtra(InterstitialActivity.EXTRA_GUID, guid);
        if (!(mContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
