/*
 * Robolectric tests of MFXStorage. They cover how typed values are keyed and read back, which
 * request parameters the set*Params methods write from consent, interstitial and location data,
 * how toQuery builds a query string, and what the storage JavaScript bridges return. Each test
 * works on the fresh singleton set up by SdkTestCase.
 */
package com.bravotra.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;

import com.bravotra.android.JSInterface.LocalStorageAPI;
import com.bravotra.android.JSInterface.StorageAPI;
import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Locale;

public class MFXStorageTest extends SdkTestCase {

    private MFXStorage storage() {
        return MFXStorage.sharedInstance(context);
    }

    @Test
    public void typedValuesUseLowerCaseKeysAndFallBackOnBadInts() {
        // Keys are lower-cased on write and on read, so Key and KEY name the same value.
        storage().setPrefString("Key", "v");
        assertEquals("v", storage().getPrefString("KEY", ""));
        storage().setPrefDouble("d", 0.1);
        // Doubles come back as float, so 0.1 is compared with (float) 0.1 at zero tolerance.
        assertEquals((float) 0.1, storage().getPrefDouble("d", 0), 0);
        storage().setPrefString("n", "42");
        assertEquals(42, storage().getPrefInt("n", 0));
        storage().setPrefString("n", "x");
        // An int read of a string that is not a number returns the default, 7.
        assertEquals(7, storage().getPrefInt("n", 7));
        storage().setPrefBool("b", true);
        // Deleting also matches case-insensitively, so B removes b.
        storage().deletePrefBool("B");
        assertEquals(false, storage().getPrefBool("b", false));
    }

    /** A read of the wrong type fails, and leaves the storage free for other threads. */
    @Test
    public void aReadOfTheWrongTypeReleasesTheLock() throws Exception {
        // An int stored under count makes the later string read throw ClassCastException.
        storage().setPrefInt("count", 3);
        try {
            storage().getPrefString("count", "");
        } catch (ClassCastException expected) {
        }
        // If that failure had kept the storage lock, this write would block and the thread would
        // still be alive after the 5 s join.
        Thread other = new Thread(() -> storage().setPrefString("k", "v"));
        // As a daemon, a stuck thread cannot keep the test JVM running.
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
        assertEquals("v", storage().getPrefString("k", ""));
    }

    @Test
    public void basicParamsCarryConsentOnlyWhenStored() {
        // A stale CCPA value must be cleared when no consent is stored in the default preferences.
        storage().setPrefString(MFXStorage.CCPA, "old");
        storage().setBasicParams(context, "core");
        storage().setGDPRParams(context);
        assertEquals("", storage().getPrefString(MFXStorage.CCPA, ""));
        assertEquals("", storage().getPrefString(MFXStorage.GDPR, ""));
        assertEquals("", storage().getPrefString(MFXStorage.AUDIENCE_ENABLED, ""));
        assertEquals("android_app", storage().getPrefString(MFXStorage.RT, ""));
        // The version is 4.1.1 joined to the argument core by an underscore.
        assertEquals("4.1.1_core", storage().getPrefString(MFXStorage.VERSION, ""));
        assertEquals(context.getPackageName(), storage().getPrefString(MFXStorage.SUB_BUNDLE_ID, ""));

        // Consent comes from the standard consent keys in the default SharedPreferences: the US
        // privacy string, gdprApplies stored as an int, and the TC string.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", "1YNN")
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc").commit();
        // Granting coarse location is what turns AUDIENCE_ENABLED to 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        storage().setBasicParams(context, "core");
        storage().setGDPRParams(context);
        assertEquals("1YNN", storage().getPrefString(MFXStorage.CCPA, ""));
        assertEquals("1", storage().getPrefString(MFXStorage.GDPR, ""));
        assertEquals("CPtc", storage().getPrefString(MFXStorage.GDPR_CONSENT, ""));
        assertEquals("1", storage().getPrefString(MFXStorage.AUDIENCE_ENABLED, ""));
    }

    @Test
    public void olderConsentKeysCountWhenTheNewOnesAreMissing() {
        // Only the older consent keys are present, and their values fill GDPR and GDPR_CONSENT.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_SubjectToGDPR", "0")
                .putString("IABConsent_ConsentString", "BOld").commit();
        storage().setGDPRParams(context);
        assertEquals("0", storage().getPrefString(MFXStorage.GDPR, ""));
        assertEquals("BOld", storage().getPrefString(MFXStorage.GDPR_CONSENT, ""));
    }

    @Test
    public void interstitialParamsWriteTheEndpointOnlyWhenRewarded() {
        // Not rewarded: V_REWARDED is 0, and the endpoint stays empty although one was passed.
        storage().setInterstitialParams(320, 480, "inv", false, "https://ad.example/reward");
        assertEquals("0", storage().getPrefString(MFXStorage.V_REWARDED, ""));
        assertEquals("", storage().getPrefString(MFXStorage.V_REWARDED_ENDPOINT, ""));
        assertEquals("480", storage().getPrefString(MFXStorage.HEIGHT, ""));
        storage().setInterstitialParams(320, 480, "inv", true, "https://ad.example/reward");
        assertEquals("1", storage().getPrefString(MFXStorage.V_REWARDED, ""));
        assertEquals("https://ad.example/reward", storage().getPrefString(MFXStorage.V_REWARDED_ENDPOINT, ""));
    }

    @Test
    public void locationParamsComeFromTheAdapterElseFromTheDevice() {
        storage().setPrefDouble(MFXStorage.ADAPTER_LATITUDE, 1.5);
        storage().setPrefDouble(MFXStorage.ADAPTER_LONGITUDE, -2.25);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        try {
            storage().setLocationParams(context);
        } finally {
            Locale.setDefault(locale);
        }
        // Even under a decimal-comma locale, values are written with a dot and six decimals, so
        // 1.5 becomes 1.500000.
        assertEquals("1.500000", storage().getPrefString(MFXStorage.LATITUDE, ""));
        assertEquals("-2.250000", storage().getPrefString(MFXStorage.LONGITUDE, ""));

        storage().deletePrefDouble(MFXStorage.ADAPTER_LATITUDE);
        storage().setLocationParams(context);
        // Without the adapter latitude, the adapter pair is not used, and LATITUDE ends up empty
        // in this test environment.
        assertEquals("", storage().getPrefString(MFXStorage.LATITUDE, ""));
    }

    @Test
    public void toQueryLeavesOutNullsAndEncodesValues() {
        HashMap<String, String> params = new HashMap<>();
        // The space becomes + and & becomes %26. The null entry is left out entirely, with no
        // separator.
        params.put("q", "a b&c");
        params.put("none", null);
        assertEquals("q=a+b%26c", MFXStorage.toQuery(params));
    }

    @Test
    public void storageBridgesReadAssetsStoredValuesAndLocalItems() {
        // Init only makes the controller WebView and its bridges exist; the page need not finish.
        ControllerEngine.callControllerFunc(context, "g", "Init");
        StorageAPI storageApi = bridge("MFXStorage");
        storageApi.createString("tag.html", "stored tag");
        storageApi.createString("player.html", "stored player");
        // Asset names match case-insensitively, and the asset's text wins over the string stored
        // as tag.html, while player.html returns its stored string.
        assertEquals("<p>asset tag</p>\n", storageApi.readString("TAG.html"));
        assertEquals("stored player", storageApi.readString("player.html"));
        storageApi.createInt("count", 3);
        assertEquals(3, storageApi.readInt("count"));
        storageApi.deleteInt("count");
        // A deleted int reads back as 0.
        assertEquals(0, storageApi.readInt("count"));

        LocalStorageAPI local = bridge("MFXLocalStorage");
        local.setItem("k", "v");
        assertEquals("v", local.getItem("k"));
        // An unknown local item gives null.
        assertNull(local.getItem("other"));
    }
}
