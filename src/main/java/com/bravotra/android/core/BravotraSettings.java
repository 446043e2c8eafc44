package com.bravotra.android.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id and limit-ad-tracking flag, asked of the advertising-id client once,
 * on a background thread, when the settings are first created.
 */
public class BravotraSettings {

	private static BravotraSettings instance = null;

	private volatile String oAndadvid = null;
	private volatile boolean doNotTrack = false;

	private BravotraSettings(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					doNotTrack = info.isLimitAdTrackingEnabled();
					oAndadvid = info.getId();
				} catch (Throwable t) {
					DLog.e(DLog.MAIN_TAG, "No advertising id: " + t);
				}
			}
		}).start();
	}

	public static synchronized BravotraSettings getInstance(Context context) {
		if (instance == null) {
			instance = new BravotraSettings(context.getApplicationContext());
		}
		return instance;
	}

	public String get_oAndadvid() {
		return oAndadvid;
	}

	public boolean get_doNotTrack() {
		return doNotTrack;
	}
}
