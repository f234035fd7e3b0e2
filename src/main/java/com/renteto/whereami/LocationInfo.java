/*
 * Resolves one location fix into address fields and formats them. The constructor rejects
 * out-of-range coordinates. lookup resets every field and fills them from the Geocoder created by
 * the static init. fetchExtraData then adds phone prefixes, missing regions and other city names
 * from a remote geodata service. saveTo mirrors the fields into SharedPreferences or clears them,
 * and getShortAddress and toString format them, so lookup must run before any of these has data to
 * use.
 */
package com.renteto.whereami;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationInfo {
    private static final String TAG = LocationInfo.class.getName();

    /** The geodata service that fetchExtraData asks. */
    static String geodataUrl = "https://geodata.example/api/city.json";

    /**
     * AccurateLocation object which this LocationInfo holds information about
     */
    public AccurateLocation location;

    /**
     * Coordinates of the matched address, not of the fix; they are 0 when the address has none.
     */
    private float latitude, longitude;
    private String countryCode;
    String city, postalCode, countryName, phoneCountryCode, areaCode,
            street, adminArea, subAdminArea;
    private String featureName;
    /**
     * Set true only by a lookup whose geocoder call did not throw, even one that found no address;
     * it gates saveTo, isResolved and both formatters.
     */
    private boolean resolved;
    /**
     * City names that did not become the current city, including any city they replaced; lookup
     * creates the list empty.
     */
    List<String> altCities;

    static class GeocoderException extends IOException {
        GeocoderException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A null fix, or a latitude outside -90..90 or a longitude outside -180..180 (e.g. latitude
     * 91), leaves location null, so lookup returns with empty fields and any real fix counts as a
     * move.
     */
    LocationInfo(AccurateLocation loc) {
        if (loc == null) {
            location = null;
            return;
        }

        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            location = null;
        } else {
            location = loc;
            resolved = false;
        }
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Asks for at most one address; with none it logs and returns, keeping the empty values lookup
     * set. init must run first, since only init assigns geocoder.
     */
    private void reverseGeocode(double lat, double lng) throws IOException {
        List<Address> l = geocoder.getFromLocation(lat, lng, 1);

        if (l.size() == 0) {
            Log.w(TAG, "Unable to find any addresses for (" + lat + "," + lng + ")");
            return;
        }

        Address addr = l.get(0);
        if (addr.hasLatitude() && addr.hasLongitude()) {
            latitude = (float) addr.getLatitude();
            longitude = (float) addr.getLongitude();
        }
        // House number then road: 12 and Main St give "12 Main St", while without a number the
        // result is " Main St".
        street = nullToEmpty(addr.getSubThoroughfare());
        if (addr.getThoroughfare() != null) street += " " + addr.getThoroughfare();
        city = nullToEmpty(addr.getLocality());
        subAdminArea = nullToEmpty(addr.getSubAdminArea());
        adminArea = nullToEmpty(addr.getAdminArea());
        postalCode = nullToEmpty(addr.getPostalCode());
        countryCode = nullToEmpty(addr.getCountryCode());
        countryName = nullToEmpty(addr.getCountryName());
    }

    private static Geocoder geocoder;
    /**
     * Call with a Context before any lookup; this one Geocoder serves every LocationInfo.
     */
    static void init(Context context) {
        geocoder = new Geocoder(context);
    }

    /**
     * Writes every field under an ei_ key when resolved, else removes those keys; apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    void saveTo(SharedPreferences prefs) {
        SharedPreferences.Editor prefsEdit = prefs.edit();

        if (resolved) {
            prefsEdit.putString("ei_city", city);
            prefsEdit.putString("ei_postal_code", postalCode);
            prefsEdit.putString("ei_country_name", countryName);
            prefsEdit.putString("ei_country_code", countryCode);
            prefsEdit.putString("ei_country_phone", phoneCountryCode);
            prefsEdit.putString("ei_area_code", areaCode);
            prefsEdit.putString("ei_street", street);
            prefsEdit.putString("ei_admin_area", adminArea);
            prefsEdit.putString("ei_sub_admin_area", subAdminArea);
            prefsEdit.putString("ei_feature_name", featureName);
            // Two alternative cities, for example, give ei_city_alt_0, ei_city_alt_1 and
            // ei_city_alt_size 2.
            prefsEdit.putInt("ei_city_alt_size", altCities.size());
            for (short i = 0; i < altCities.size(); i++) {
                prefsEdit.putString("ei_city_alt_" + i, altCities.get(i));
            }
            prefsEdit.putFloat("ei_place_lat", latitude);
            prefsEdit.putFloat("ei_place_lng", longitude);
        } else {
            prefsEdit.remove("ei_city");
            prefsEdit.remove("ei_postal_code");
            prefsEdit.remove("ei_country_name");
            prefsEdit.remove("ei_country_code");
            prefsEdit.remove("ei_country_phone");
            prefsEdit.remove("ei_area_code");
            prefsEdit.remove("ei_street");
            prefsEdit.remove("ei_admin_area");
            prefsEdit.remove("ei_sub_admin_area");
            prefsEdit.remove("ei_feature_name");
            // The count comes from the stored preferences, not from this pending edit, so it tells
            // how many indexed keys the last resolved save wrote.
            for (int i = 0; i < prefs.getInt("ei_city_alt_size", 0); i++) {
                prefsEdit.remove("ei_city_alt_" + i);
            }
            prefsEdit.remove("ei_city_alt_size");
            prefsEdit.remove("ei_place_lat");
            prefsEdit.remove("ei_place_lng");
        }
        prefsEdit.apply();
    }

    /** @return true if this LocationInfo has resolved the location to a city */
    boolean isResolved() {
        // Also true after a lookup that found no address, because lookup leaves city empty, not
        // null.
        return resolved && city != null;
    }

    /**
     * Compares a new location with the one known to this LocationInfo object and determines if it's
     * different enough to warrant a re-lookup.
     *
     * @param loc AccurateLocation object to check
     * @return true if `loc` represents a significantly different location than this one does.
     */
    boolean isSignificantMove(AccurateLocation loc) {
        // distanceTo is in metres: a fix 25 m away is a move and one 15 m away is not; a null fix
        // never is, and with no current location any fix is.
        return loc != null && (location == null || location.distanceTo(loc) > 20);
    }

    void lookup()
            throws GeocoderException {

        // Reset first so nothing from an earlier lookup survives and later methods see non-null
        // strings and a list.
        city = "";
        altCities = new ArrayList<>();
        postalCode = "";
        areaCode = "";
        street = "";
        countryName = "";
        countryCode = "";
        phoneCountryCode = "";
        adminArea = "";
        subAdminArea = "";
        featureName = "";
        latitude = longitude = 0;

        if (location == null) {
            return;
        }

        // Any geocoder exception is logged and rethrown as GeocoderException without setting
        // resolved.
        try {
            reverseGeocode(location.getLatitude(), location.getLongitude());
            resolved = true;
        } catch (Exception e) {
            Log.w(TAG, "Error from system reverse geocoder: " + e);
            throw new GeocoderException(e.getMessage());
        }
    }

    /**
     * Does nothing unless lookup left a non-empty country code and postal code. Sends one GET,
     * joins the body's lines, and walks the JSON data array; any failure is logged and swallowed,
     * keeping the fields already changed.
     */
    void fetchExtraData() {
        if (countryCode == null || "".equals(countryCode) || postalCode == null || "".equals(postalCode))
            return;

        try {
            // Five decimals under Locale.US always use a dot, e.g. 48.858370 becomes 48.85837;
            // text values are URL-encoded as UTF-8.
            String geoUri = geodataUrl
                    + "?op=z"
                    + "&ll=" + String.format(Locale.US, "%.5f,%.5f",
                            (float) location.getLatitude(), (float) location.getLongitude())
                    + "&cc=" + URLEncoder.encode(countryCode, "UTF-8")
                    + "&z=" + URLEncoder.encode(postalCode, "UTF-8")
                    + "&c=" + URLEncoder.encode((city == null) ? "" : city, "UTF-8")
                    + "&v=" + AppInfo.buildReportKey();

            URL url = new URL(geoUri);
            URLConnection urlConn = url.openConnection();
            // Ten-second limits bound the connect and each read.
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(10000);

            StringBuilder responseString = new StringBuilder();
            String line;

            try (BufferedReader bufferedReader =
                         new BufferedReader(new InputStreamReader(urlConn.getInputStream()), 8192)) {
                while ((line = bufferedReader.readLine()) != null) {
                    responseString.append(line);
                }
            }

            final JSONObject json = new JSONObject(responseString.toString());
            final JSONArray jsonA = (JSONArray) json.get("data");

            for (int i = 0; i < jsonA.length(); i++) {
                JSONObject jItem = (JSONObject) jsonA.get(i);

                // Phone prefixes and regions come from the first item only; regions only fill
                // fields the geocoder left empty, preferring the name over the code.
                if (i == 0) {
                    if (jItem.has("phone_prefix_country")) {
                        phoneCountryCode = jItem.getString("phone_prefix_country");
                        // An area code is read only alongside a non-empty country prefix.
                        if (phoneCountryCode.length() > 0) {
                            areaCode = (jItem.has("phone_prefix_city")) ?
                                    jItem.getString("phone_prefix_city") : "";
                        }
                    }

                    if (subAdminArea.length() == 0) {
                        if (jItem.has("region_name_1")) {
                            subAdminArea = jItem.getString("region_name_1");
                        } else if (jItem.has("region_code_1")) {
                            subAdminArea = jItem.getString("region_code_1");
                        }
                    }

                    if (adminArea.length() == 0) {
                        if (jItem.has("region_name_2")) {
                            adminArea = jItem.getString("region_name_2");
                        } else if (jItem.has("region_code_2")) {
                            adminArea = jItem.getString("region_code_2");
                        }

                    }
                }

                if (jItem.has("city_name")) {
                    String geoCity = jItem.getString("city_name");
                    if (geoCity.length() <= 0) continue;

                    // An item takes over the city if it is the first item and flagged P in any
                    // case, or if no city is set yet; the replaced city joins altCities. Example:
                    // city A with items B/P, C/X, A/X gives city B and altCities [A, C]. A missing
                    // city_flag throws and ends the loop through the outer catch.
                    if ((jItem.getString("city_flag").equalsIgnoreCase("P") && (i == 0)) ||
                            (city.length() == 0)) {

                        if (!geoCity.equals(city)) {
                            if (city.length() > 0) {
                                altCities.add(city);
                            }

                            city = geoCity;
                        }

                    } else if (!altCities.contains(geoCity)) {
                        altCities.add(geoCity);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting extra data: " + e.toString());
        }
    }

    String getDescription() {
        return getShortAddress();
    }

    /**
     * Parts are joined with commas, and the street shows only for a fix better than 100 m.
     * Example: "12 Main St, Springfield, IL 62701"; with no admin area the postal code follows ",
     * " plus a space, giving "Springfield,  62701".
     */
    String getShortAddress() {
        // Resolved implies that lookup ran on a non-null location, which the accuracy test below
        // relies on.
        if (!resolved) {
            return "Unknown location";
        }

        StringBuilder r = new StringBuilder();
        if (location.hasAccuracy() && location.getAccuracy() < 100 && street != null && street.length() > 0) {
            r.append(street);
        }
        if (city != null && city.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(city);
        }
        if (adminArea != null && adminArea.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(adminArea);
            if (postalCode != null && postalCode.length() > 0) {
                r.append(" ");
                r.append(postalCode);
            }
        } else if (postalCode != null && postalCode.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(" ");
            r.append(postalCode);
        }
        return r.toString();
    }

    /**
     * Extends the short address with subAdminArea in parentheses, or alone if nothing precedes it,
     * then for a fix better than 100 m adds a blank line and a Google Maps link with five-decimal
     * coordinates.
     */
    @Override
    public String toString() {
        if (!resolved) {
            return "Unknown location";
        }

        StringBuilder r = new StringBuilder();
        if (location.hasAccuracy() && location.getAccuracy() < 100 && street != null && street.length() > 0) {
            r.append(street);
        }
        if (city != null && city.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(city);
        }
        if (adminArea != null && adminArea.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(adminArea);
            if (postalCode != null && postalCode.length() > 0) {
                r.append(" ");
                r.append(postalCode);
            }
        } else if (postalCode != null && postalCode.length() > 0) {
            if (r.length() > 0) r.append(", ");
            r.append(" ");
            r.append(postalCode);
        }
        if (subAdminArea != null && subAdminArea.length() > 0) {
            if (r.length() > 0) {
                r.append(" (");
                r.append(subAdminArea);
                r.append(")");
            } else {
                r.append(subAdminArea);
            }
        }
        if (location.hasAccuracy() && location.getAccuracy() < 100) {
            if (r.length() > 0) r.append("\n\n");
            r.append("https://maps.google.com/maps?q=");
            r.append(String.format(Locale.US, "%.5f,%.5f",
                    (float) location.getLatitude(),
                    (float) location.getLongitude()));
        }
        return r.toString();
    }
}
