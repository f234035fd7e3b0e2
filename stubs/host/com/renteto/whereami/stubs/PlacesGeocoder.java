package com.renteto.whereami.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoder backend, which answers nothing under Robolectric: a shadow of
 * android.location.Geocoder that gives the place of places.csv nearest the point, within 50 km.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {
    private static final float MAX_DISTANCE = 50000;

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    /**
     * Any latitude and longitude are searched, whereas Geocoder throws IllegalArgumentException
     * outside -90..90 and -180..180.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String[] nearest = null;
        float nearestDistance = MAX_DISTANCE;
        float[] distance = new float[1];
        for (String[] p : Places.all()) {
            Location.distanceBetween(latitude, longitude,
                    Double.parseDouble(p[Places.LAT]), Double.parseDouble(p[Places.LNG]), distance);
            if (distance[0] <= nearestDistance) {
                nearest = p;
                nearestDistance = distance[0];
            }
        }

        List<Address> addresses = new ArrayList<>();
        if (nearest == null || maxResults < 1)
            return addresses;
        Address a = new Address(Locale.getDefault());
        a.setLatitude(Double.parseDouble(nearest[Places.LAT]));
        a.setLongitude(Double.parseDouble(nearest[Places.LNG]));
        a.setSubThoroughfare(emptyToNull(nearest[Places.HOUSE]));
        a.setThoroughfare(emptyToNull(nearest[Places.STREET]));
        a.setLocality(emptyToNull(nearest[Places.CITY]));
        a.setSubAdminArea(emptyToNull(nearest[Places.SUB_ADMIN]));
        a.setAdminArea(emptyToNull(nearest[Places.ADMIN]));
        a.setPostalCode(emptyToNull(nearest[Places.POSTAL]));
        a.setCountryCode(emptyToNull(nearest[Places.COUNTRY_CODE]));
        a.setCountryName(emptyToNull(nearest[Places.COUNTRY]));
        addresses.add(a);
        return addresses;
    }
}
