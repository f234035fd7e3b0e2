/*
 * Computes one day's sunrise and sunset for a position as Dates. The constructor maps longitude
 * into 0..360 and runs calculate at once, so the getters only return stored results. calculate
 * turns the UTC calendar date into a day count and samples the sun at the start of that day and of
 * the next. It then walks 24 hourly steps, interpolating between the samples and solving a
 * quadratic wherever the altitude changes sign. A day with no sign change gives null from both
 * getters.
 */
package com.renteto.whereami;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates sunrise and sunset dates.
 */
public class SunriseCalculator {
    /**
     * hasSunrise and hasSunset record a crossing found in the hourly loop; polarDay and polarNight
     * are set only when neither occurs.
     */
    private boolean hasSunrise = false;
    private boolean hasSunset = false;
    private boolean polarDay = false;
    private boolean polarNight = false;
    private boolean hasEvent = false;
    private boolean risingFlag = false;
    private boolean settingFlag = false;
    private boolean gregorianFlag = false;

    private double zenith, latitude, longitude, julianDay, gregorianCorrection, daysSinceEpoch, arcStartLon,
            arcStartDec, hourIndex, dayFraction, startSidereal, endSidereal, startHourAngle, arcEndLon, arcEndDec,
            endHourAngle, midHourAngle, midDec, sinLatitude, cosLatitude, prevAltitude, altitude, midAltitude,
            riseHour, riseMinute, setHour, setMinute,
            utcOffset, monthDistance, hourStep, lonDelta, decDelta;

    private int year, month, day, julianInt, loopIndex, sign;
    /**
     * Sun angle and declination sampled at the start of the day (First) and of the next day
     * (Second).
     */
    private double lonFirst = 0, lonSecond = 0, decFirst = 0, decSecond = 0;
    private double siderealTime, sunDec, sunLon, centuries;
    private Date sunriseDate, sunsetDate;

    private Date date;
    private SimpleDateFormat yearFormat, monthFormat, dayFormat, timeFormat;
    private TimeZone utc = TimeZone.getTimeZone("GMT");

    /**
     * Constructor
     *
     * @param eventLatitude  Event latitude
     * @param eventLongitude Event longitude
     * @param eventDate      Event date
     * @param gmtOffset      GMT offset
     */
    SunriseCalculator(double eventLatitude, double eventLongitude, Date eventDate, double gmtOffset) {
        latitude = eventLatitude;
        longitude = eventLongitude;
        date = eventDate;
        utcOffset = gmtOffset;

        // West longitudes move into 0..360, e.g. -74 becomes 286; calculate then divides by 360,
        // giving about 0.794 of a turn.
        if (longitude < 0) longitude += 360;

        calculate();
    }

    /**
     * Calculates the sunrise and sunset times for the given date and position.
     */
    private void calculate() {
        try {
            yearFormat = new SimpleDateFormat("yyyy");
            yearFormat.setLenient(false);
            yearFormat.setTimeZone(utc);

            monthFormat = new SimpleDateFormat("M");
            monthFormat.setLenient(false);
            monthFormat.setTimeZone(utc);

            dayFormat = new SimpleDateFormat("d");
            dayFormat.setLenient(false);
            dayFormat.setTimeZone(utc);

            // Year, month 1..12 and day of the date as read in UTC.
            year = Integer.parseInt(yearFormat.format(date));
            month = Integer.parseInt(monthFormat.format(date));
            day = Integer.parseInt(dayFormat.format(date));

            // The hour offset becomes a negated day fraction, e.g. +2 hours gives -0.0833.
            utcOffset = utcOffset / 24;
            utcOffset = -utcOffset;
            longitude = longitude / 360;

            if (year >= 1583)
                gregorianFlag = true;

            // Day number from floor arithmetic: 1 January 2000 gives 2451558, and the Gregorian
            // correction below (-15, then +2) brings it to 2451545.
            julianDay = -Math.floor((Math.floor((month + 9.0) / 12.0) + year) * 7.0 / 4.0)
                    + Math.floor(month * 275.0 / 9.0) + day + 1721027.0 + year * 367.0;

            if (gregorianFlag) {
                sign = (month - 9.0 < 0) ? -1 : 1;
                monthDistance = Math.abs(month - 9.0);
                gregorianCorrection = -Math.floor((Math.floor(Math.floor(year + sign * Math.floor(monthDistance / 7.0)) / 100.0) + 1.0) * 0.75);
                julianDay = julianDay + gregorianCorrection + 2.0;
            }

            // Subtracting 1 and adding 0.5 gives the day count used below, e.g. 2451545 becomes
            // 2451544 and then -0.5.
            julianInt = (int) julianDay - 1;
            daysSinceEpoch = julianInt - 2451545.0 + 0.5;

            centuries = daysSinceEpoch / 36525.0 + 1.0;
            // Only the fraction of a day is kept from the sum, and it is then scaled to radians in
            // 0..2π.
            siderealTime = (daysSinceEpoch * 8640184.813 / 36525.0 + 24110.5 + utcOffset * 86636.6 + longitude * 86400.0) / 86400.0;
            siderealTime = siderealTime - Math.floor(siderealTime);
            siderealTime = siderealTime * 2 * Math.PI;

            // Shifting the day count here moves both sun samples; the sidereal value above was
            // computed before, with its own offset term.
            daysSinceEpoch = daysSinceEpoch + utcOffset;

            // Sun position at the start of this day and of the next one
            for (loopIndex = 0; loopIndex <= 1; loopIndex++) {
                double meanLon = daysSinceEpoch * 0.00273790931 + 0.779072;
                meanLon = (meanLon - Math.floor(meanLon)) * 2 * Math.PI;
                double meanAnomaly = daysSinceEpoch * 0.0027377785 + 0.993126;
                meanAnomaly = (meanAnomaly - Math.floor(meanAnomaly)) * 2 * Math.PI;
                double sinDec = Math.sin(meanLon) * 0.39785 - Math.sin(meanLon - meanAnomaly) * 0.01
                        + Math.sin(meanLon + meanAnomaly) * 0.00333 - Math.sin(meanLon) * 0.00021 * centuries;
                double twiceLon = meanLon * 2;
                double radiusTerm = 1 - Math.cos(meanAnomaly) * 0.03349 - Math.cos(twiceLon) * 0.00014 + Math.cos(meanLon) * 0.00008;
                double raTerm = (-0.0001 - Math.sin(twiceLon) * 0.04129 + Math.sin(meanAnomaly) * 0.03211
                        + Math.sin(twiceLon - meanAnomaly) * 0.00104 - Math.sin(twiceLon + meanAnomaly) * 0.00035
                        - Math.sin(meanAnomaly) * 0.00008 * centuries) / Math.sqrt(radiusTerm - sinDec * sinDec);
                // atan of x / sqrt(1 - x*x) equals arcsin(x), so sunLon adds arcsin(raTerm) to the
                // mean angle and sunDec is arcsin(decRatio).
                sunLon = meanLon + Math.atan(raTerm / Math.sqrt(1 - raTerm * raTerm));
                double decRatio = sinDec / Math.sqrt(radiusTerm);
                sunDec = Math.atan(decRatio / Math.sqrt(1 - decRatio * decRatio));

                if (loopIndex == 0) {
                    lonFirst = sunLon;
                    decFirst = sunDec;
                } else {
                    lonSecond = sunLon;
                    decSecond = sunDec;
                }

                daysSinceEpoch = daysSinceEpoch + 1;
            }

            // Keeps the interpolation running forward across the 2π wrap, e.g. 6.2 then 0.05
            // becomes 6.2 then 6.33.
            if (lonSecond < lonFirst) // Unwrap if second is < first
                lonSecond = lonSecond + 2 * Math.PI;

            // Every altitude below subtracts cos(zenith), so its sign tells which side of this
            // threshold the sun is on.
            zenith = 1.5853349194640092;

            // Initialize values for the loop
            sinLatitude = Math.sin(latitude * Math.PI / 180);
            cosLatitude = Math.cos(latitude * Math.PI / 180);
            arcStartLon = lonFirst;
            arcStartDec = decFirst;
            lonDelta = lonSecond - lonFirst;
            decDelta = decSecond - decFirst;
            // Sidereal angle added for each hourly step.
            hourStep = 0.26251616834300473;
            // 99 marks a time for which no event was found.
            riseHour = riseMinute = setHour = setMinute = 99;

            prevAltitude = 0.0;
            altitude = 0.0;

            // Hour i spans day fractions i/24 to (i+1)/24, e.g. hour 5 ends at 0.25; angle and
            // declination are interpolated linearly between the two daily samples.
            for (loopIndex = 0; loopIndex < 24; loopIndex++) {
                hourIndex = loopIndex;

                dayFraction = (hourIndex + 1) / 24;
                arcEndLon = lonFirst + dayFraction * lonDelta;
                arcEndDec = decFirst + dayFraction * decDelta;
                startSidereal = siderealTime + hourIndex * hourStep;
                endSidereal = startSidereal + hourStep;

                startHourAngle = startSidereal - arcStartLon;
                endHourAngle = endSidereal - arcEndLon;
                midHourAngle = (endHourAngle + startHourAngle) / 2.0;
                midDec = (arcEndDec + arcStartDec) / 2.0;

                // Only the first hour computes its start altitude; later hours reuse the previous
                // end altitude.
                if (loopIndex == 0) {
                    prevAltitude = sinLatitude * Math.sin(arcStartDec) + cosLatitude * Math.cos(arcStartDec) * Math.cos(startHourAngle) - Math.cos(zenith);
                } else {
                    prevAltitude = altitude;
                }

                altitude = sinLatitude * Math.sin(arcEndDec) + cosLatitude * Math.cos(arcEndDec) * Math.cos(endHourAngle) - Math.cos(zenith);

                // The same sign at both ends means no crossing this hour; the arc start still
                // advances so the next hour begins where this one ended.
                if (altitude >= 0 && prevAltitude >= 0 || altitude < 0 && prevAltitude < 0) {
                    arcStartLon = arcEndLon;
                    arcStartDec = arcEndDec;

                    continue;
                }

                midAltitude = sinLatitude * Math.sin(midDec) + cosLatitude * Math.cos(midDec) * Math.cos(midHourAngle) - Math.cos(zenith);

                // Quadratic through the altitudes at the start, middle and end of the hour
                double qa = altitude * 2 - midAltitude * 4 + prevAltitude * 2;
                // With t from 0 to 1 over the hour, qa*t^2 + qb*t + prevAltitude matches the
                // start, midpoint and end altitudes, so a root gives the crossing time.
                double qb = midAltitude * 4 - prevAltitude * 3 - altitude;
                double discriminant = qb * qb - qa * 4 * prevAltitude;

                if (discriminant < 0) {
                    arcStartLon = arcEndLon;
                    arcStartDec = arcEndDec;

                    continue;
                }

                discriminant = Math.sqrt(discriminant);

                risingFlag = false;
                settingFlag = false;

                double fraction;

                // The tests are strict: an end altitude of exactly 0 marks neither rising nor
                // setting.
                if (prevAltitude < 0 && altitude > 0) {
                    risingFlag = true;
                    hasSunrise = true;
                }

                if (prevAltitude > 0 && altitude < 0) {
                    settingFlag = true;
                    hasSunset = true;
                }

                // Prefer the root inside 0..1, and otherwise take the other root.
                fraction = (discriminant - qb) / (qa * 2);

                if (fraction > 1 || fraction < 0) {
                    fraction = (-discriminant - qb) / (qa * 2);
                }

                if (risingFlag) {
                    // Adding half a minute rounds to the nearest minute: hour 6 with fraction
                    // 0.4958 gives 6.5041, so riseHour 6 and riseMinute 30.
                    riseHour = Math.floor(hourIndex + fraction + 0.5 / 60.0);
                    riseMinute = Math.floor((hourIndex + fraction + 0.5 / 60.0 - riseHour) * 60.0);
                }

                if (settingFlag) {
                    setHour = Math.floor(hourIndex + fraction + 0.5 / 60);
                    setMinute = Math.floor((hourIndex + fraction + 0.5 / 60 - setHour) * 60.0);
                }

                arcStartLon = arcEndLon;
                arcStartDec = arcEndDec;
            }

            // With no crossing all day, the sign of the last end altitude separates polar night
            // from polar day.
            if (!hasSunrise && !hasSunset) {
                if (altitude < 0) {
                    polarNight = true;
                } else {
                    polarDay = true;
                }
            }

            // The text ends in GMT so the parsed Date is that UTC time, e.g. "1 1 2000 6:30 GMT".
            timeFormat = new SimpleDateFormat("d M yyyy HH:mm z");

            if (hasSunrise) {
                sunriseDate = timeFormat.parse(day + " " + month + " " + year + " " + (int)riseHour + ":" + (int)riseMinute + " GMT");
            }

            if (hasSunset) {
                sunsetDate = timeFormat.parse(day + " " + month + " " + year + " " + (int)setHour + ":" + (int)setMinute + " GMT");
            }
        } catch (ParseException ex) {
            Log.e("SUNRISE", "Cannot parse date: " + ex.toString());
        }
    }

    /**
     * Return sunrise date
     *
     * @return Date or null
     */
    public Date getSunrise() {
        return hasSunrise ? sunriseDate : null;
    }

    /**
     * Return sunset date.
     *
     * @return Date or null
     */
    public Date getSunset() {
        return hasSunset ? sunsetDate : null;
    }
}
