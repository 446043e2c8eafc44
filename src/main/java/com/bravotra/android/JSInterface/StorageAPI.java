/*
 * Exposes typed key-value storage to JavaScript running in a WebView. Each @JavascriptInterface
 * method forwards to the MFXStorage singleton, using the Context given at construction. Create and
 * update do the same write, delete removes the key, and each read returns a fixed default when the
 * key is absent: an empty string, 0 or false. Only readString can replace the stored value with
 * content bundled in the app's assets, and only for two fixed key names. MFXStorage lower-cases
 * every key, so "Foo" and "foo" refer to the same entry.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;

public class StorageAPI {

    /**
     * Passed to MFXStorage.sharedInstance on every call; the first call that finds the preferences
     * unopened uses it to open them.
     */
    private Context myContext;
    
    public StorageAPI(Context ctx) {
        myContext = ctx;
    }

    /**
     * Create and update both overwrite any existing value; neither checks whether the key already
     * exists.
     */
    @JavascriptInterface
    public void createString(String key, String value) {
        MFXStorage.sharedInstance(myContext).setPrefString(key, value);
    }

    @JavascriptInterface
    public void updateString(String key, String newValue) {
        MFXStorage.sharedInstance(myContext).setPrefString(key, newValue);
    }

    @JavascriptInterface
    public void deleteString(String key) {
        MFXStorage.sharedInstance(myContext).deletePrefString(key);
    }

    @JavascriptInterface
    public String readString(String key) {
        // Starts from the stored value, or "" when absent, so a missing asset still leaves the
        // stored value in place.
        String res = MFXStorage.sharedInstance(myContext).getPrefString(key, "");
        // Some special keys are read from the assets folder when present there
        if (key.equalsIgnoreCase("tag.html") || key.equalsIgnoreCase("player.html")) {
            // The asset is looked up by the lower-cased key, so "Tag.HTML" reads "tag.html"; a
            // non-null result wins over anything stored under that key.
            String fromFile = MFXUtils.readFileContentFromAssetsFolder(myContext, key.toLowerCase());
            if (fromFile != null) {
                res = fromFile;
            }
        }
        return res;
    }

    @JavascriptInterface
    public void createDouble(String key, double value) {
        MFXStorage.sharedInstance(myContext).setPrefDouble(key, value);
    }

    @JavascriptInterface
    public void updateDouble(String key, double newValue) {
        MFXStorage.sharedInstance(myContext).setPrefDouble(key, newValue);
    }

    @JavascriptInterface
    public void deleteDouble(String key) {
        MFXStorage.sharedInstance(myContext).deletePrefDouble(key);
    }

    @JavascriptInterface
    public double readDouble(String key) {
        // Doubles pass through MFXStorage as floats, so a value may read back changed: 0.1 written
        // returns 0.10000000149011612.
        return MFXStorage.sharedInstance(myContext).getPrefDouble(key, 0);
    }

    @JavascriptInterface
    public void createInt(String key, int value) {
        MFXStorage.sharedInstance(myContext).setPrefInt(key, value);
    }

    @JavascriptInterface
    public void updateInt(String key, int newValue) {
        MFXStorage.sharedInstance(myContext).setPrefInt(key, newValue);
    }

    @JavascriptInterface
    public void deleteInt(String key) {
        MFXStorage.sharedInstance(myContext).deletePrefInt(key);
    }

    @JavascriptInterface
    public int readInt(String key) {
        // Also accepts a stored decimal string, which MFXStorage parses when the entry is not an
        // int.
        return MFXStorage.sharedInstance(myContext).getPrefInt(key, 0);
    }
    @JavascriptInterface
    public void createLong(String key, long value) {
        MFXStorage.sharedInstance(myContext).setPrefLong(key, value);
    }

    @JavascriptInterface
    public void updateLong(String key, long newValue) {
        MFXStorage.sharedInstance(myContext).setPrefLong(key, newValue);
    }

    @JavascriptInterface
    public void deleteLong(String key) {
        MFXStorage.sharedInstance(myContext).deletePrefLong(key);
    }

    @JavascriptInterface
    public long readLong(String key) {
        return MFXStorage.sharedInstance(myContext).getPrefLong(key, 0);
    }

    @JavascriptInterface
    public void createBool(String key, boolean value) {
        MFXStorage.sharedInstance(myContext).setPrefBool(key, value);
    }

    @JavascriptInterface
    public void updateBool(String key, boolean newValue) {
        MFXStorage.sharedInstance(myContext).setPrefBool(key, newValue);
    }

    @JavascriptInterface
    public void deleteBool(String key) {
        MFXStorage.sharedInstance(myContext).deletePrefBool(key);
    }

    @JavascriptInterface
    public boolean readBool(String key) {
        return MFXStorage.sharedInstance(myContext).getPrefBool(key, false);
    }


}
