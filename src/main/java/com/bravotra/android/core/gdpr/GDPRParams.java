package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Reads what a consent tool stored under the IAB keys in the default SharedPreferences.
 */
public class GDPRParams {

	/** "1" or "0" as the consent tool stored it, or null when it stored nothing. */
	public static String isSubjectToGDPR(Context context) {
		Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		Object applies = prefs.get("IABTCF_gdprApplies");
		if (applies == null) {
			applies = prefs.get("IABConsent_SubjectToGDPR");
		}
		return applies == null ? null : applies.toString();
	}
}
