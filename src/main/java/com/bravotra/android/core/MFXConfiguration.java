package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravotra.android.core.networking.NetworkRequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's init config ({"bannerRefreshRate": seconds}) and publications
 * ([{"invh": hash, "refreshPeriod": seconds, ...}]), requested once and kept as they came.
 */
public class MFXConfiguration {

	private static final int DEFAULT_REFRESH_RATE = 30;

	private static MFXConfiguration instance = null;

	private volatile JSONObject mConfig = null;
	private volatile JSONArray mPublications = null;

	private MFXConfiguration(Context context) {
		Response.ErrorListener onError = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.e(DLog.MAIN_TAG, "Configuration request failed: " + error);
			}
		};
		NetworkRequestManager.getInstance(context).addToRequestQueue(new JsonObjectRequest(
				Constants.serverUrl() + Constants.CONFIG_PATH, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mConfig = response;
			}
		}, onError));
		NetworkRequestManager.getInstance(context).addToRequestQueue(new JsonArrayRequest(
				Constants.serverUrl() + Constants.PUBLICATIONS_PATH, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				mPublications = response;
			}
		}, onError));
	}

	public static synchronized MFXConfiguration sharedInstance(Context context) {
		if (instance == null) {
			instance = new MFXConfiguration(context.getApplicationContext());
		}
		return instance;
	}

	/** The banner refresh rate in seconds (0: no refresh); a default until the config has come. */
	public int getRefreshRateConfig(Context context) {
		JSONObject config = mConfig;
		return config == null ? DEFAULT_REFRESH_RATE : config.optInt("bannerRefreshRate", DEFAULT_REFRESH_RATE);
	}

	public JSONObject getPublicationForInvh(String invh) {
		JSONArray publications = mPublications;
		if (publications == null || invh == null) {
			return null;
		}
		for (int i = 0; i < publications.length(); i++) {
			JSONObject publication = publications.optJSONObject(i);
			if (publication != null && invh.equals(publication.optString("invh"))) {
				return publication;
			}
		}
		return null;
	}

	/** That publication's refresh period in seconds, or -1 when it has none. */
	public int getPublicationRefreshPeriod(String invh) {
		JSONObject publication = getPublicationForInvh(invh);
		return publication == null ? -1 : publication.optInt("refreshPeriod", -1);
	}
}
