package com.bravotra.android.core.ccpa;

import android.content.Context;
import android.preference.PreferenceManager;

public class CCPAParams {

	/** The US privacy string a consent tool stored, or null when none. */
	public static String getCCPAString(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("IABUSPrivacy_String", null);
	}
}
