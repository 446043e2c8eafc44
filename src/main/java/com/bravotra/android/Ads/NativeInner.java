package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A native ad: the app loads it and gets the ad's JSON to lay out itself.
 */
public class NativeInner {

    public interface NativeInnerListener {
        void onNativeLoaded(NativeInner ad, JSONObject nativeAd);
        void onNativeLoadFailed(NativeInner ad, String reason);
        void onNativeClicked(NativeInner ad);
    }

    private final String mGuid = UUID.randomUUID().toString();
    private final Context mContext;
    private final String mInvh;
    private final NativeInnerListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public NativeInner(Context context, String invh, NativeInnerListener listener) {
        mContext = context;
        mInvh = invh;
        mListener = listener;
    }

    public String getGuid() {
        return mGuid;
    }

    public NativeInnerListener getListener() {
        return mListener;
    }

    public void load() {
        ControllerEngine.addNative(this);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        ControllerEngine.callControllerFunc(mContext, mGuid, "Native.Load", "invh", mInvh);
    }

    /** Called on the bridge thread: the parsed ad, or the reason it is not JSON, reaches the listener on the main thread. */
    public void handleAdResponse(final String resp) {
        if (mListener == null)
            return;
        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                JSONObject ad;
                try {
                    ad = new JSONObject(resp);
                } catch (Exception e) {
                    mListener.onNativeLoadFailed(NativeInner.this, String.valueOf(e.getMessage()));
                    return;
                }
                mListener.onNativeLoaded(NativeInner.this, ad);
            }
        });
    }
}
