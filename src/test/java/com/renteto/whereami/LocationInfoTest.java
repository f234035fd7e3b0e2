/*
 * Tests LocationInfo lookups against the geocoder Robolectric provides, and merging from a local
 * GeodataServer stub. It covers the address text at different accuracies, the 20 m
 * significant-move threshold, and saving of the ei_* keys. It also covers which fields the geodata
 * service overrides.
 */
package com.renteto.whereami;

import static com.renteto.whereami.LocationTrackerTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.renteto.whereami.stubs.GeodataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoTest {
    private static LocationInfo lookup(double latitude, double longitude, float accuracy) throws Exception {
        LocationInfo info = new LocationInfo(fix(latitude, longitude, accuracy, 0));
        info.lookup();
        return info;
    }

    @Test
    public void writesTheAddressForTheAccuracy() throws Exception {
        // At 10 m accuracy the text includes the street and a map link with five decimals.
        LocationInfo info = lookup(40.7484, -73.9857, 10);
        assertEquals("350 5th Avenue, New York, NY 10118", info.getShortAddress());
        assertEquals("350 5th Avenue, New York, NY 10118 (New York County)\n\nhttps://maps.google.com/maps?q=40.74840,-73.98570",
                info.toString());

        // At 100 m the street and link are dropped and only the city line is kept.
        info = lookup(40.7484, -73.9857, 100);
        assertEquals("New York, NY 10118", info.getShortAddress());
        assertEquals("New York, NY 10118 (New York County)", info.toString());
        // With city, admin area and postal code blank, only the county remains.
        info.city = info.adminArea = info.postalCode = "";
        assertEquals("New York County", info.toString());

        // Latitude 91 does not resolve and gives the fallback text.
        assertEquals("Unknown location", lookup(91, 0, 10).toString());
    }

    @Test
    public void significantMoveIsOver20m() throws Exception {
        LocationInfo info = lookup(45, 7, 10);
        // 0.00017° is about 18.9 m and 0.00019° about 21.1 m, placed on either side of the 20 m
        // threshold.
        assertFalse(info.isSignificantMove(fix(45.00017, 7, 10, 0)));
        assertTrue(info.isSignificantMove(fix(45.00019, 7, 10, 0)));
    }

    @Test
    public void savesItsKeysOnlyWhenResolved() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        lookup(40.7484, -73.9857, 10).saveTo(prefs);
        assertEquals("New York", prefs.getString("ei_city", null));
        assertEquals("10118", prefs.getString("ei_postal_code", null));
        // The saved place coordinates, 40.74844 and -73.98566, are the geocoded place's, not the
        // fix's 40.7484 and -73.9857.
        assertEquals(40.74844f, prefs.getFloat("ei_place_lat", 0), 0);
        assertEquals(-73.98566f, prefs.getFloat("ei_place_lng", 0), 0);
        // Saving an unresolved info removes keys left by the earlier save.
        new LocationInfo(fix(45, 7, 10, 0)).saveTo(prefs);
        assertNull(prefs.getString("ei_city", null));
        assertFalse(prefs.contains("ei_postal_code"));
    }

    @Test
    public void mergesExtraDataFromTheGeodataService() throws Exception {
        try (GeodataServer geodata = new GeodataServer()) {
            // geodataUrl is static, so it points every later fetchExtraData at this stub.
            LocationInfo.geodataUrl = geodata.url();

            lookup(-77.8463, 166.676, 10).fetchExtraData();
            // No report key arrives at the stub for this point, so nothing was sent.
            assertNull(geodata.lastReportKey);

            LocationInfo argentiere = lookup(45.9833, 6.9253, 10);
            argentiere.fetchExtraData();
            // The request carries AppInfo's report key.
            assertEquals(AppInfo.buildReportKey(), geodata.lastReportKey);
            assertEquals("33", argentiere.phoneCountryCode);
            assertEquals("4", argentiere.areaCode);
            assertEquals("Bonneville", argentiere.subAdminArea);
            assertEquals("Chamonix-Mont-Blanc", argentiere.city);
            // The service's city replaces the geocoder's, and altCities lists Argentiere.
            assertEquals(List.of("Argentiere"), argentiere.altCities);

            LocationInfo koeln = lookup(50.9413, 6.9582, 10);
            koeln.fetchExtraData();
            assertEquals("KS", koeln.subAdminArea);
            // For this point the service supplies short codes for the sub-admin and admin areas.
            assertEquals("NW", koeln.adminArea);
        }
    }
}
