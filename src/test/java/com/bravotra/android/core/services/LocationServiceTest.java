/*
 * Checks the singleton location service against Robolectric's shadow LocationManager. Without a
 * granted permission it has no location and gives an empty JSON object. With fine location
 * granted, a passive fix goes into its data array, and the last-known JSON comes from an enabled
 * provider, tagged under pro.
 */
package com.bravotra.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravotra.android.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationServiceTest extends SdkTestCase {

    /**
     * Longitude and time are fixed, so only the latitude tells fixes apart: 1 for the passive fix
     * and 3 for the network fix.
     */
    private static Location location(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(2);
        location.setTime(1000);
        return location;
    }

    @Test
    public void withoutPermissionThereIsNoManagerNorLocation() {
        BravoTraLocationService service = BravoTraLocationService.getInstance();
        // With no permission granted, the call must not throw, and the service ends up with no
        // location.
        service.requestPassiveLocation(context);
        assertFalse(service.hasPermission(context));
        assertNull(service.getLocation(context));
        // The service gives an empty object, not null, when nothing is known.
        assertEquals("{}", service.getLastLocationJson(context).toString());
    }

    @Test
    public void withPermissionLocationChangesAreCollectedAndTheLastIsKnown() throws Exception {
        // The permission is granted before requestPassiveLocation, so the service can register for
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BravoTraLocationService service = BravoTraLocationService.getInstance();
        service.requestPassiveLocation(context);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(LocationManager.PASSIVE_PROVIDER, 1));
        // Runs the main looper so the simulated fix reaches the service's listener before the
        // checks.
        idle();
        assertTrue(service.hasData());
        // The first collected entry carries the passive fix's latitude, 1.0, compared exactly.
        assertEquals(1.0, service.getDataArray().getJSONObject(0).getDouble("lat"), 0);

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With GPS off, only the network provider is enabled, and its last known fix has latitude
        // 3.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 3));
        JSONObject last = service.getLastLocationJson(context);
        assertEquals(3.0, last.getDouble("lat"), 0);
        // The pro key holds the name of the provider that supplied the fix.
        assertEquals(LocationManager.NETWORK_PROVIDER, last.getString("pro"));
    }
}
