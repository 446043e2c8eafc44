/*
 * Gives script a string map that lasts only as long as this LocalStorageAPI instance; nothing is
 * persisted.
 */
package com.bravotra.android.JSInterface;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

@SuppressWarnings("unused")
public class LocalStorageAPI {

// in-memory key-value storage exposed to the JavaScript controller

	private HashMap<String,String> map = new HashMap<>();

	@JavascriptInterface
	public void setItem(String key, String value) {
		map.put(key,value);
	}

	@JavascriptInterface
	public String getItem(String key){

		if(map != null){
			// An absent key yields null.
			return map.get(key);
		}else{
			return null;
		}
	}

}
