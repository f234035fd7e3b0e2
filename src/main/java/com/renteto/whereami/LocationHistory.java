/*
 * Keeps a bounded, oldest-first list of visited positions, each tagged with a track type: 0 while
 * idle, 1 while moving, and 2 on the last point of a moving segment once setMoving(false) closes
 * it. addLocation filters and appends fixes, and save and load mirror the list to preferences
 * under indexed "bx_" keys.
 */
package com.renteto.whereami;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

@SuppressWarnings("serial")
class LocationHistory extends LinkedList<LocationHistory.HistoryEntry>
{
    static class HistoryEntry {
        LatLng position;
        short type;

        HistoryEntry(LatLng position, short type) {
            this.position = position;
            this.type = type;
        }
    }

    private AccurateLocation lastLocation = null;
    private short trackState = 0;
    private boolean loaded = false;
    private int maxSize = 100;

    /**
     * size must be at least 0: with a negative size the loop calls removeFirst on an empty list,
     * which throws.
     */
    void setMaxSize(int size) {
        maxSize = size;
        while (size() > maxSize)
            removeFirst();
    }

    void save(SharedPreferences prefs) {
        int m, s = prefs.getInt("bx_count", 0);
        SharedPreferences.Editor e = prefs.edit();
        m = 0;
        for (HistoryEntry he: this) {
            e.putFloat("bx_lat_" + m, (float) he.position.latitude);
            e.putFloat("bx_lng_" + m, (float) he.position.longitude);
            e.putInt("bx_typ_" + m, he.type);
            m++;
        }
        e.putInt("bx_count", size());
        // drop the entries left over from a longer previously saved history
        for (int i = size(); i < s; i++) {
            String n = "_" + i;
            e.remove("bx_lat" + n).remove("bx_lng" + n).remove("bx_typ" + n);
        }
        e.apply();
    }

    synchronized void addLocation(AccurateLocation loc)
    {
        if (!loc.isAccurate())
            return;
        if (lastLocation != null) {
            // lastLocation moves only when a point is kept, so slow drift is measured from the
            // last stored point and is recorded once it adds up to 5.
            if (loc.distanceTo(lastLocation) < 5.0F)
                return;
        }
        lastLocation = loc;
        LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        add(new HistoryEntry(ll, trackState));
        while (size() > maxSize)
            removeFirst();
    }

    void setMoving(boolean moving)
    {
        if (moving) {
            trackState = 1;
            // Clearing lastLocation makes the first accurate fix after motion starts always be
            // recorded.
            lastLocation = null;
        }
        else {
            trackState = 0;
            HistoryEntry h = size() > 0? getLast(): null;
            if (h != null && h.type == 1)
                h.type = 2;
        }
    }

    void load(SharedPreferences prefs) {
        if (loaded) return;
        loaded = true;
        int c = prefs.getInt("bx_count", 0);
        // An out-of-range count loads nothing; missing coordinates read as 999 and those entries
        // are skipped, so gaps shorten the list.
        if (c < 0 || c > 500)
            c = 0;
        clear();
        for (int i = 0; i < c; i++) {
            float lat = prefs.getFloat("bx_lat_" + i, 999);
            float lng = prefs.getFloat("bx_lng_" + i, 999);
            short typ = (short)prefs.getInt("bx_typ_" + i, 0);
            if (lat >= 900 || lng >= 900)
                continue;
            add(new HistoryEntry(new LatLng(lat, lng), typ));
        }
    }
}
