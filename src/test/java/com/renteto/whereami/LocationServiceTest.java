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
        device.fix(45.9, 6.8, 100);
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        device.fix(45.92, 6.87, 10);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        controller.pause().stop().destroy();
        device.service.destroy();
        LocationTracker next = new LocationTracker();
        next.loadState(AppInfo.getPrefs());
        assertEquals(45.92, next.getLastLocation().getLatitude(), 1e-6);
        assertEquals(6.87, next.getLastLocation().getLongitude(), 1e-6);
        LocationHistory.HistoryEntry[] history = next.getHistoryItems();
        assertEquals(1, history.length);
        assertEquals(45.92f, history[0].position.latitude, 0);
    }
}
