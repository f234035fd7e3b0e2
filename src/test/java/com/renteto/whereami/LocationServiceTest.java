/*
 * Drives LocationService through Device and WhereAmI to check that GPS requests end after an
 * accurate fix or on destroy. It also checks that state saved on destroy can be reloaded by a new
 * LocationTracker.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Test
    public void boundServiceStopsAfterAnAccurateFixAndSavesTheStateOnDestroy() {
        Device device = new Device();
        ActivityController<WhereAmI> controller = device.launch(new Intent(device.app, WhereAmI.class));
        LocationManager manager = device.app.getSystemService(LocationManager.class);
        device.fix(47.0, 8.0, 100);
        // A 100 m fix is not accurate, so the single GPS request stays active.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        device.fix(47.01, 8.01, 10);
        // The 10 m fix is accurate, so the service removes its request.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        controller.pause().stop().destroy();
        device.service.destroy();
        LocationTracker next = new LocationTracker();
        // Only the service's destroy can have written this state, since the tracker is new.
        next.loadState(AppInfo.getPrefs());
        assertEquals(47.01, next.getLastLocation().getLatitude(), 1e-6);
        assertEquals(8.01, next.getLastLocation().getLongitude(), 1e-6);
        LocationHistory.HistoryEntry[] history = next.getHistoryItems();
        // Only the 10 m fix was recorded; the 100 m one was not accurate.
        assertEquals(1, history.length);
        assertEquals(47.01f, history[0].position.latitude, 0);
    }

    @Test
    public void destroyedServiceStopsItsUpdates() {
        Device device = new Device();
        device.launch(new Intent(device.app, WhereAmI.class));
        LocationManager manager = device.app.getSystemService(LocationManager.class);
        device.fix(47.0, 8.0, 100);
        device.service.destroy();
        // Destroying the service removes the request even though no accurate fix came.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
