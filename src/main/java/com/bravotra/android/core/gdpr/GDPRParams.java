package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads what a consent tool stored under the IAB keys in the default SharedPreferences.
 */
public class GDPRParams {

	/** "1" or "0" as the consent tool stored it, or null when it stored nothing. */
	public static String isSubjectToGDPR(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Object applies = prefs.getAll().get("IABTCF_gdprApplies");
		if (applies == null) {
			applies = prefs.getAll().get("IABConsent_SubjectToGDPR");
		}
		return applies == null ? null : applies.toString();
	}
}
