/*
 * Wraps an Android Location so that a missing accuracy reads as 1000 metres and a fix counts as
 * accurate only below 80 metres.
 */
package com.renteto.whereami;

import android.location.Location;

class AccurateLocation extends Location {
    AccurateLocation(AccurateLocation l) {
        super(l);
    }

    AccurateLocation(Location l) {
        super(l);
    }

    AccurateLocation(String p) {
        super(p);
    }

    boolean isAccurate() {
        float acc = hasAccuracy() ? getAccuracy() : 1000;

        return acc < 80;
    }

    @Override
    public float getAccuracy() {
        return hasAccuracy() ? super.getAccuracy() : 1000;
    }
}
