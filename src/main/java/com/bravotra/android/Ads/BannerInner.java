package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A banner ad: the app adds it to a layout and loads it; the controller puts its tag in it.
 */
public class BannerInner extends RelativeLayout {

    public interface BannerInnerListener {
        void onBannerLoadFailed(BannerInner ad, String reason);
        void onBannerLoaded(BannerInner ad);
        void onBannerShown(BannerInner ad);
        void onBannerClicked(BannerInner ad, String url);
        void onBannerFinished(BannerInner ad);
        void onBannerClosed(BannerInner ad);
    }

    private final String mGuid = UUID.randomUUID().toString();
    private final int mWidth;
    private final int mHeight;
    private final String mInvh;
    private final BannerInnerListener mListener;
    private int mAppRefreshRate = -1;
    private volatile BaseTag mTag = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /** width and height in dp */
    public BannerInner(Context context, int width, int height, String invh, BannerInnerListener listener) {
        super(context);
        mWidth = width;
        mHeight = height;
        mInvh = invh;
        mListener = listener;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public BannerInnerListener getListener() {
        return mListener;
    }

    /** The refresh rate in seconds the app set: -1 when it set none, 0 when it turned refresh off. */
    public int getAppRefreshRate() {
        return mAppRefreshRate;
    }

    public void setAppRefreshRate(int seconds) {
        mAppRefreshRate = seconds;
    }

    public void load() {
        ControllerEngine.addBanner(this);
        MFXStorage.sharedInstance(getContext()).setBannerParams(mWidth, mHeight, mInvh);
        MFXStorage.sharedInstance(getContext()).setLocationParams(getContext());
        ControllerEngine.callControllerFunc(getContext(), mGuid, "Banner.Load", "invh", mInvh);
    }

    /** Replaces the tag, on the main thread: a video tag when params carry a "vastArray". */
    public void setTagHTML(final String guid, final String html, final String params, final String cb_id) {
        mMainHandler.post(new BravoTraRunnable(getContext()) {
            @Override
            public void bravoTraRun() throws Exception {
                removeTag();
                BaseTag.OnTagReadyCallback ready = new BaseTag.OnTagReadyCallback() {
                    @Override
                    public void onTagReady(BaseTag tag) {
                        if (cb_id != null)
                            ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                };
                JSONObject ad = parseParams(params);
                if (ad.has("vastArray")) {
                    mTag = new BannerVideoTag(getContext(), "core", html, mWidth, mHeight, ad.get("vastArray").toString(), guid, mInvh, ready);
                } else {
                    BannerHtmlTag tag = new BannerHtmlTag(getContext(), "core", mWidth, mHeight, html, guid, mInvh, ready);
                    tag.setJsonResp(ad.toString());
                    mTag = tag;
                }
                addView(mTag);
            }
        });
    }

    static JSONObject parseParams(String params) {
        try {
            return new JSONObject(params);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void callTagFunc(String name, String params, String cb_id) {
        BaseTag tag = mTag;
        if (tag != null)
            tag.callTagFunc(name, params, cb_id);
    }

    /** Loads again after that many seconds; a later call replaces a pending refresh. */
    public void triggerRefreshIn(int seconds) {
        mMainHandler.removeCallbacks(mRefresh);
        mMainHandler.postDelayed(mRefresh, seconds * 1000L);
    }

    public void closeTagAd() {
        mMainHandler.removeCallbacks(mRefresh);
        mMainHandler.post(new BravoTraRunnable(getContext()) {
            @Override
            public void bravoTraRun() {
                removeTag();
            }
        });
    }

    private void removeTag() {
        if (mTag != null) {
            mTag.closeTagAd();
            removeView(mTag);
            mTag = null;
        }
    }

    /** The app's pause and resume, passed on to a video tag. */
    public void pause() {
        if (mTag instanceof BannerVideoTag)
            ((BannerVideoTag) mTag).onPauseVideo();
    }

    public void resume() {
        if (mTag instanceof BannerVideoTag)
            ((BannerVideoTag) mTag).onResumeVideo();
    }
}
