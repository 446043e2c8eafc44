/*
 * Keeps a process-wide SharedPreferences file named "MFX_Storage" behind a lazily created
 * singleton. It offers typed get, set and delete methods, plus helpers that fill the store with ad
 * request parameters: device, privacy, location and ad size. Every key is lower-cased before use,
 * and most accessors hold ControllerEngine's prefs lock around the preference access.
 * sharedInstance(Context) must be called first: until the preferences are open, getters return
 * their default and setters and deletes do nothing. toQuery turns a parameter map into a URL query
 * string.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bravotra.android.core.ccpa.CCPAParams;
import com.bravotra.android.core.gdpr.GDPRConsentString;
import com.bravotra.android.core.gdpr.GDPRParams;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MFXStorage {
	
	public static final String O_ANDADVID = "o_andadvid";
	public static final String DEV_DNT = "dev_dnt";
	public static final String C_MRAID = "c_mraid";
	public static final String RT = "rt";
	public static final String SUB_BUNDLE_ID = "sub_bundle_id";
	public static final String C_CUSTOM_EVENTS = "c_customevents";
	public static final String U = "u";
	public static final String AUDIENCE_ENABLED = "f_audience_reporting_enabled";
	public static final String VERSION = "v";
	public static final String R_RESP = "r_resp";
	public static final String HEIGHT = "adspace_height";
	public static final String WIDTH = "adspace_width";
	public static final String INVENTORY_HASH = "s";
	public static final String GDPR = "gdpr";
	public static final String GDPR_CONSENT = "gdpr_consent";
	public static final String COPPA = "coppa";
	public static final String CCPA = "ccpa_str";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ADAPTER_LATITUDE = "adapter_latitude";
	public static final String ADAPTER_LONGITUDE = "adapter_longitude";
	public static final String KEY_SUBJECT_TO_COPPA = "key_subject_to_coppa";
	public static final String IMP_SECURE = "imp_secure";
	public static final String R_FLOOR = "r_floor";
	public static final String ADSPACE_STRICT = "adspace_strict";
	public static final String DEV_LMT = "dev_lmt";
	public static final String DEV_JS = "dev_js";
	public static final String S_SUBID = "s_subid";
	public static final String SUB_NAME = "sub_name";
	public static final String SUB_DOMAIN = "sub_domain";
	public static final String SUB_STOREURL = "sub_storeurl";
	public static final String R_TYPE = "r_type";
	public static final String V_REWARDED = "v_rewarded";
	public static final String V_REWARDED_ENDPOINT = "v_rewarded_endpoint";
	/**
	 * These keys contain capitals but are stored lower-cased like all keys, so reading the raw
	 * preferences needs "debugrequesturl".
	 */
	public static final String DEBUG_REQUEST_URL = "debugRequestURL";
	public static final String DEBUG_WATERFALL = "debugWaterfall";
	public static final String DEBUG_VIDEO_REQUEST_URL = "debugVideoRequestURL";
	public static final String DEMO_AGE = "demo_age";
	public static final String DEMO_GENDER = "demo_gender";
	public static final String DEMO_KEYWORDS = "demo_keywords";
	
	private static final String PREFS_NAME = "MFX_Storage";
	
	/**
	 * Created once by sharedInstance and reused by every later call.
	 */
	private static MFXStorage instance = null;
	private SharedPreferences mPrefs;
	
	/**
	 * Returns defValue when no instance has opened the preferences. Otherwise it reads under the
	 * prefs lock, which the finally block releases even if getString throws, for example a
	 * ClassCastException when the key holds another type.
	 */
	public String getPrefString(String key, String defValue) {
		if (instance != null && instance.mPrefs != null) {
			String res;
			ControllerEngine.aquirePrefsLock();
			try {
				res = mPrefs.getString(key.toLowerCase(), defValue);
			} finally {
				ControllerEngine.releasePrefsLock();
			}
			return res;
		}
		return defValue;
	}
	
	public void setPrefString(String key, String value) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			// apply() updates the in-memory map at once and writes to disk in the background, so a
			// following get already sees the new value.
			mPrefs.edit().putString(key.toLowerCase(), value).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	public void deletePrefString(String key) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().remove(key.toLowerCase()).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	
	public long getPrefLong(String key, long defValue) {
		if (instance != null && instance.mPrefs != null) {
			long res;
			ControllerEngine.aquirePrefsLock();
			try {
				res = mPrefs.getLong(key.toLowerCase(), defValue);
			} finally {
				ControllerEngine.releasePrefsLock();
			}
			return res;
		}
		return defValue;
	}
	
	public void setPrefLong(String key, long value) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().putLong(key.toLowerCase(), value).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	public void deletePrefLong(String key) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().remove(key.toLowerCase()).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	
	public double getPrefDouble(String key, double defValue) {
		if (instance != null && instance.mPrefs != null) {
			double res;
			ControllerEngine.aquirePrefsLock();
			try {
				//Beware: doubles are stored as floats.
				res = mPrefs.getFloat(key.toLowerCase(), (float) defValue);
			} finally {
				ControllerEngine.releasePrefsLock();
			}
			return res;
		}
		return defValue;
	}
	
	public void setPrefDouble(String key, double value) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			// Narrowing to float keeps about seven significant digits: 1.1 is stored as a float
			// and reads back as 1.100000023841858.
			mPrefs.edit().putFloat(key.toLowerCase(), (float)value).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	public void deletePrefDouble(String key) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().remove(key.toLowerCase()).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	
	// Falls back to parsing a stored string when the value isn't an int
	public int getPrefInt(String key, int defValue) {
		// Trace for a key written as a string: "42" returns 42, while "4x" or "" returns defValue.
		// If the key holds a long or boolean, both getInt and getString throw, which also gives
		// defValue.
		if (instance != null && instance.mPrefs != null) {
			// Preset to defValue so that an empty stored string, which skips the parse, still
			// returns the default.
			int res = defValue;
			ControllerEngine.aquirePrefsLock();
			try {
				res = mPrefs.getInt(key.toLowerCase(), defValue);
			} catch (ClassCastException e) {
				try {
					String strVal = mPrefs.getString(key.toLowerCase(), "");
					if (strVal != null && strVal.length() > 0) {
						try {
							res = Integer.valueOf(strVal);
						} catch (NumberFormatException ee) {
							res = defValue;
						}
					}
				} catch (ClassCastException ee) {
					res = defValue;
				}
			} finally {
				ControllerEngine.releasePrefsLock();
			}
			return res;
		}
		return defValue;
	}
	
	public void setPrefInt(String key, int value) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().putInt(key.toLowerCase(), value).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	public void deletePrefInt(String key) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().remove(key.toLowerCase()).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	
	public boolean getPrefBool(String key, boolean defValue) {
		if (instance != null && instance.mPrefs != null) {
			boolean res;
			ControllerEngine.aquirePrefsLock();
			try {
				res = mPrefs.getBoolean(key.toLowerCase(), defValue);
			} finally {
				ControllerEngine.releasePrefsLock();
			}
			return res;
		}
		return defValue;
	}
	
	public void setPrefBool(String key, boolean value) {
		if (instance != null && instance.mPrefs != null) {
			ControllerEngine.aquirePrefsLock();
			mPrefs.edit().putBoolean(key.toLowerCase(), value).apply();
			ControllerEngine.releasePrefsLock();
		}
	}
	
	public void deletePrefBool(String key) {
		if (instance != null && instance.mPrefs != null) {
			mPrefs.edit().remove(key.toLowerCase()).apply();
		}
	}
	
	private MFXStorage() {
		
	}
	
	/**
	 * ctx is used only while the preferences are unopened; the first Context seen opens them in
	 * MODE_PRIVATE, and later Contexts are ignored.
	 */
	public static MFXStorage sharedInstance(Context ctx) {
		if (instance == null) {
			instance = new MFXStorage();
		}
		if (instance.mPrefs == null) {
			instance.mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return instance;
	}
	
	/**
	 * Writes the fixed request parameters as strings: do-not-track as "1" or "0", COPPA copied
	 * from KEY_SUBJECT_TO_COPPA with "0" as default, and the version as "4.1.1_" plus adapterName.
	 * The advertising id and CCPA string are written when available and deleted otherwise, so
	 * values from an earlier call do not linger. AUDIENCE_ENABLED is set to "1" when permissions
	 * are held and is otherwise left as it was.
	 */
	public void setBasicParams(Context context, String adapterName) {
		String dev_dnt = BravotraSettings.getInstance(context).get_doNotTrack() ? "1" : "0";
		String coppa = this.getPrefString(MFXStorage.KEY_SUBJECT_TO_COPPA, "0");
		String ccpa = CCPAParams.getCCPAString(context);
		
		setPrefString(DEV_DNT, dev_dnt);
		setPrefString(COPPA, coppa);
		setPrefString(C_MRAID, "2");
		setPrefString(RT, "android_app");
		setPrefString(SUB_BUNDLE_ID, MFXUtils.getBundleId(context));
		setPrefString(C_CUSTOM_EVENTS, "1");
		setPrefString(MFXStorage.VERSION, "4.1.1_" + adapterName);
		setPrefString(MFXStorage.R_RESP, "json");
		
		if (canWeSendPrivateInfo(context)) {
			String andAdId = BravotraSettings.getInstance(context).get_oAndadvid();
			setPrefString(O_ANDADVID, andAdId);
		} else {
			deletePrefString(O_ANDADVID);
		}
		
		if (ccpa != null) {
			setPrefString(CCPA, ccpa);
		} else {
			deletePrefString(CCPA);
		}
		
		String ua = BravoTraReport.getUserAgent(context);
		setPrefString(U, ua);
		
		boolean ae = MFXUtils.hasPermissions(context);
		
		if (ae) {
			setPrefString(MFXStorage.AUDIENCE_ENABLED, "1");
		}
		
	}
	
	/**
	 * Dimensions are stored as decimal strings: 320 and 50 become "320" and "50".
	 */
	public void setBannerParams(int width, int height, String invh) {
		setPrefString(MFXStorage.WIDTH, width+"");
		setPrefString(MFXStorage.HEIGHT, height+"");
		setPrefString(MFXStorage.INVENTORY_HASH, invh);
	}

	/**
	 * V_REWARDED is written on every call, but V_REWARDED_ENDPOINT only when the ad is rewarded
	 * and has an endpoint. An endpoint stored by an earlier rewarded call stays in storage after a
	 * non-rewarded one.
	 */
	public void setInterstitialParams(int width, int height, String invh, boolean isRewarded, String endpoint) {
		setBannerParams(width, height, invh);
		setPrefString(MFXStorage.V_REWARDED, isRewarded ? "1" : "0");
		if (isRewarded && endpoint != null) {
			setPrefString(MFXStorage.V_REWARDED_ENDPOINT, endpoint);
		}
	}
	
	/**
	 * Adapter-supplied coordinates take priority over the location service; the result is copied
	 * into LATITUDE and LONGITUDE as strings.
	 */
	public void setLocationParams(Context context) {
		if (!canWeSendPrivateInfo(context)) {
			//clear params
			deletePrefString(MFXStorage.LATITUDE);
			deletePrefString(MFXStorage.LONGITUDE);
			deletePrefString(MFXStorage.ADAPTER_LATITUDE);
			deletePrefString(MFXStorage.ADAPTER_LONGITUDE);
			return;
		}
		
			double lat = this.getPrefDouble(MFXStorage.ADAPTER_LATITUDE, 0);
	        double lon = this.getPrefDouble(MFXStorage.ADAPTER_LONGITUDE, 0);
	        // Zero in either coordinate counts as unset, since 0 is the default read back. An
	        // adapter position exactly on the equator or the prime meridian therefore falls
	        // through to the location service.
	        if (lat != 0 && lon != 0) {
	        	// The adapter values were read back from floats, so the last of the six printed
	        	// decimals may differ from what the adapter wrote.
	        	this.setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", lat));
	        	this.setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", lon));
	        } else {
	        	try {
					// Any Throwable from the location service is swallowed, leaving LATITUDE and
					// LONGITUDE as they were before this call.
					Location loc = BravoTraLocationService.getInstance().getLocation(context);
					if (loc != null) {
						// "%f" with Locale.US gives six decimals and a dot separator on any
						// device: 48.8566 becomes "48.856600".
						this.setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", loc.getLatitude()));
						this.setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", loc.getLongitude()));
					} else {
						this.deletePrefString(MFXStorage.LATITUDE);
						this.deletePrefString(MFXStorage.LONGITUDE);
					}
				} catch (Throwable t) {
				}
	        }
	}
	
	/**
	 * When GDPR applicability is unknown (null), neither GDPR key is written or removed, so
	 * earlier values remain.
	 */
	public void setGDPRParams(Context context) {
		String subjectToGDPR = GDPRParams.isSubjectToGDPR(context);
		if (subjectToGDPR != null) {
			setPrefString(MFXStorage.GDPR, subjectToGDPR);
			GDPRConsentString consentString = new GDPRConsentString(context);
			setPrefString(MFXStorage.GDPR_CONSENT, consentString.toString());
		}
	}
	
	// Whether private data (e.g. Andadvid and location) may be sent; currently always allowed
	public boolean canWeSendPrivateInfo(Context context) {
		boolean res = true;
		
		return res;
	}
	
	/**
	 * Builds "k1=v1&k2=v2" from the map, URL-encoding values as UTF-8 but leaving keys unencoded,
	 * and skips entries whose value is null. Pairs follow HashMap iteration, so their order is
	 * unspecified. For example, {a:"x y", b:null} gives "a=x+y".
	 */
	public static String toQuery(HashMap<String, String> params) {  
		List<String> kvs = new ArrayList<String>();
	    Iterator<String> iter = params.keySet().iterator();
	    String key = null, value = null;
	    while (iter.hasNext()) {
	    	key = iter.next();
	        value = params.get(key);
	        if (value == null) {
	        	continue; //if value is null - do not send the key-value
	        }
	        
	        try {
	            // UTF-8 support is required of every Java platform, so the empty catch is not
	            // reached in practice.
	            kvs.add(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
	        } catch (UnsupportedEncodingException e) { }
	    }
	    
	    // Each pair gets a trailing "&", and the last one is cut below; an empty map, or one with
	    // only null values, yields "".
	    StringBuffer buf = new StringBuffer();
	    for (String kv : kvs) {
	        buf.append(kv).append("&");
	    }
	    
	    String url = buf.toString();
	    
	    if (url.length() >= 1) {
	    	url = url.substring(0, url.length()-1);  
	    }
	    
	    return url;
	}
	
}
