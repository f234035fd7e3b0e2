/*
 * Tests LocationTracker's filtering of incoming fixes: staleness, range, ordering and sudden
 * accuracy loss. It also tests when the tracker asks for sun times again, and its report-and-retry
 * of failed geocoder lookups. Work queued for the tracker's worker looper is run explicitly with
 * idleWorker.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Geocoder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final LocationTracker tracker = new LocationTracker();
    private int sunTimes = 0;
    private final List<String> errors = new ArrayList<>();

    /**
     * Shared by LocationHistoryTest and LocationInfoTest through a static import.
     */
    static AccurateLocation fix(double latitude, double longitude, float accuracy, long time) {
        AccurateLocation l = new AccurateLocation("gps");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    /** Runs what the tracker's worker has queued until now. */
    static void idleWorker() {
        // Idles every looper, because the worker has its own; it runs only tasks already due, not
        // delayed ones.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    private void listen() {
        tracker.addListener(new LocationTracker.LocationListener2() {
            @Override public void onLocation(AccurateLocation location) {}
            @Override public void onExtInfo(LocationInfo extInfo) {}
            @Override public void onSunTimes(Date sunrise, Date sunset) { sunTimes++; }
            @Override public void onUnexpectedError(String message) {}
            @Override public void onCalcError(String message) { errors.add(message); }
        });
    }

    @Test
    public void dropsStaleOutOfRangeAndOlderFixes() {
        long now = System.currentTimeMillis();
        tracker.updateLocation(null);
        // Null is ignored, and a fix 181 s old is dropped as stale while stale fixes are
        // disallowed.
        tracker.updateLocation(fix(45, 7, 10, now - 181000));
        assertNull(tracker.getLastLocation());

        tracker.setAllowStale(true);
        tracker.updateLocation(fix(45, 7, 10, now - 181000));
        // Latitude 91 and longitude -181 are out of range and dropped.
        tracker.updateLocation(fix(91, 7, 10, now));
        tracker.updateLocation(fix(45, -181, 10, now));
        // At 182 s this fix is older than the kept one at 181 s, so it is dropped.
        tracker.updateLocation(fix(45, 7, 10, now - 182000));
        assertEquals(now - 181000, tracker.getLastLocation().getTime());
    }

    @Test
    public void dropsFixWhoseAccuracyGrewOver150PercentWithin60s() {
        long now = System.currentTimeMillis();
        tracker.updateLocation(fix(45, 7, 10, now - 100000));
        // 16 m is 160% of 10 m within 10 s, so it is dropped; 15 m at 150% is not over the limit
        // and is kept.
        tracker.updateLocation(fix(45, 7, 16, now - 90000));
        assertEquals(10, tracker.getAccuracy(), 0);
        tracker.updateLocation(fix(45, 7, 15, now - 80000));
        assertEquals(15, tracker.getAccuracy(), 0);
        // 30 m is double, but it comes 80 s after the last fix, outside the 60 s window, so it is
        // accepted.
        tracker.updateLocation(fix(45, 7, 30, now));
        assertEquals(30, tracker.getAccuracy(), 0);
    }

    @Test
    public void asksForSunTimesAgainOnlyAfterAMoveOver500m() {
        listen();
        long now = System.currentTimeMillis();
        tracker.updateLocation(fix(45, 7, 10, now - 2000));
        idleWorker();
        assertEquals(1, sunTimes);
        tracker.updateLocation(fix(45.0036, 7, 10, now - 1000));
        idleWorker();
        // 0.0036° is about 400 m, under 500 m, so no new sun times.
        assertEquals(1, sunTimes);
        // This point is about 200 m from the previous fix but 600 m from 45, so a recompute here
        // means distance is measured from where sun times were last asked.
        tracker.updateLocation(fix(45.0054, 7, 10, now));
        idleWorker();
        assertEquals(2, sunTimes);
    }

    /**
     * Shadowing makes every getFromLocation throw, so each lookup fails.
     */
    @Implements(Geocoder.class)
    public static class FailingGeocoder {
        @Implementation
        protected List<?> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("geocoder down");
        }
    }

    @Test
    @Config(shadows = FailingGeocoder.class)
    public void reportsAFailedLookupAndRetriesAfter15s() {
        listen();
        tracker.updateLocation(fix(45, 7, 10, System.currentTimeMillis()));
        idleWorker();
        // The IOException reaches listeners wrapped in LocationInfo.GeocoderException, with its
        // message kept.
        String error = LocationInfo.GeocoderException.class.getName() + ": geocoder down";
        assertEquals(List.of(error), errors);
        // 14 s later there is still no retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        idleWorker();
        assertEquals(1, errors.size());
        // The 15th second triggers one retry, which fails the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleWorker();
        assertEquals(List.of(error, error), errors);
    }
}
