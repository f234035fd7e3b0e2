package com.renteto.whereami;

public class Location extends android.location.Location {

    public Location(Location from) { super(from); }
    public Location(android.location.Location from) { super(from); }
    public Location(String provider) { super(provider); }

    // A fix without an accuracy value is treated as 1000 m off.
    public boolean isAccurate() {
        // Only accuracy strictly below 80 m passes; exactly 80 m fails.
        return (this.hasAccuracy() ? this.getAccuracy() : 1000.0F) < 80.0;
    }

}
