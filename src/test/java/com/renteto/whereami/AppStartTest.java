/*
 * Simulates a fresh process start: it writes preferences as a previous run would have left them,
 * then builds a new WAIApplication on the existing base context. It checks that the last fix, the
 * history and the legacy paid flag are restored.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void restoresTheSavedFixAndHistoryAndReadsTheLegacyPaidFlag() {
        // Coordinates are stored as longs in millionths of a degree: 45923800 comes back as
        // 45.9238 and 6869300 as 6.8693. History entries use floats per index under bx_*_0.
        AppInfo.getPrefs().edit()
                .putLong("ll_lat", 45923800).putLong("ll_lng", 6869300).putLong("ll_time", 1000)
                .putInt("bx_count", 1).putFloat("bx_lat_0", 45.9f).putFloat("bx_lng_0", 6.8f).putInt("bx_typ_0", 2)
                .putBoolean("w_paid", true).putBoolean("w_paid_inapp", true).commit();

        // The next start of the app's process
        WAIApplication app = new WAIApplication();
        // Application.attach is called by reflection because a hand-made Application has no base
        // context, and onCreate needs one to read preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();

        AccurateLocation fix = app.appState.getLastLocation();
        assertEquals(45.9238, fix.getLatitude(), 1e-9);
        assertEquals(6.8693, fix.getLongitude(), 1e-9);
        assertEquals(1000, fix.getTime());
        LocationHistory.HistoryEntry[] history = app.appState.getHistoryItems();
        assertEquals(1, history.length);
        assertEquals(45.9f, history[0].position.latitude, 0);
        assertEquals(2, history[0].type);
        // The legacy w_paid flag alone makes isPaid true, and the report key then carries the /P/
        // segment even though w_paid_inapp is also set.
        assertTrue(AppInfo.isPaid());
        assertTrue(AppInfo.buildReportKey().contains("/P/"));
    }
}
