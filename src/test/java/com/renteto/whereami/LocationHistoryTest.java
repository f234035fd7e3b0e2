/*
 * Tests LocationHistory's recording rules (accuracy, spacing, move markers), its size cap through
 * LocationTracker.trimHistory, and its round trip through SharedPreferences, including rejection
 * of an oversized count.
 */
package com.renteto.whereami;

import static com.renteto.whereami.LocationTrackerTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private final LocationHistory history = new LocationHistory();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);

    private void add(double latitude, float accuracy) {
        history.addLocation(fix(latitude, 7, accuracy, 0));
    }

    @Test
    public void recordsAccurateFixesAtLeast5mApartAndMarksRuns() {
        // 80 m is not accurate, so this fix is not recorded.
        add(45, 80);
        add(45, 10);
        // 0.00004° of latitude is about 4.4 m, under the 5 m spacing, so the size stays 1.
        add(45.00004, 10);
        assertEquals(1, history.size());
        history.setMoving(true);
        // Once moving is set, the repeat of 45.00004 is kept, and the test pins the three entries'
        // types as 0, 1 and 2.
        add(45.00004, 10);
        add(45.0001, 10);
        history.setMoving(false);
        assertEquals(3, history.size());
        assertEquals(0, history.get(0).type);
        assertEquals(1, history.get(1).type);
        assertEquals(2, history.get(2).type);
    }

    @Test
    public void keepsTheNewestPoints() {
        LocationTracker tracker = new LocationTracker();
        LocationHistory history = tracker.getHistory();
        for (int i = 0; i < 4; i++)
            history.addLocation(fix(45 + i * 0.001, 7, 10, 0));
        // Trimming to 3 drops the oldest point, 45.000, so the first item becomes 45.001.
        tracker.trimHistory(3);
        assertEquals(45.001, tracker.getHistoryItems()[0].position.latitude, 1e-9);
        history.addLocation(fix(45.004, 7, 10, 0));
        // The cap stays in force after trimming: adding a fifth point drops 45.001 and keeps the
        // size at 3.
        assertEquals(3, history.size());
        assertEquals(45.002, history.getFirst().position.latitude, 1e-9);
    }

    @Test
    public void savesAndLoadsPoints() {
        for (int i = 0; i < 3; i++)
            add(45.123456789 + i * 0.001, 10);
        history.save(prefs);
        history.removeLast();
        history.save(prefs);
        // A save after removeLast must delete the keys of the removed index, not just lower the
        // count.
        assertFalse(prefs.contains("bx_lat_2"));

        LocationHistory loaded = new LocationHistory();
        loaded.load(prefs);
        assertEquals(2, loaded.size());
        // Positions are stored as floats, so the expected value is cast to float and compared
        // exactly.
        assertEquals((float) 45.124456789, loaded.get(1).position.latitude, 0);
        assertEquals((float) 7, loaded.get(1).position.longitude, 0);

        // A count of 501 makes load discard everything rather than read partial entries.
        prefs.edit().putInt("bx_count", 501).commit();
        LocationHistory corrupt = new LocationHistory();
        corrupt.load(prefs);
        assertEquals(0, corrupt.size());
    }
}
