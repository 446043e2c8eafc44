package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The consent string a consent tool stored (TCF v2 first, then the older key); empty when none.
 */
public class GDPRConsentString {

	private final String consent;

	public GDPRConsentString(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		consent = prefs.getString("IABTCF_TCString", prefs.getString("IABConsent_ConsentString", ""));
	}

	@Override
	public String toString() {
		return consent;
	}
}
