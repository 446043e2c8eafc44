package com.bravotra.android.core.services;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array that several threads may add to and read.
 */
public class SyncJsonArray {

	private final JSONArray array = new JSONArray();

	public synchronized void put(JSONObject item) {
		array.put(item);
	}

	/** A copy, so the caller may read it while others add. */
	public synchronized JSONArray getDataArray() {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			copy.put(array.opt(i));
		}
		return copy;
	}

	public synchronized boolean hasData() {
		return array.length() > 0;
	}
}
