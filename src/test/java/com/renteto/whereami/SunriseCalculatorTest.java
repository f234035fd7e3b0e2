/*
 * Checks SunriseCalculator against known instants, given a latitude, a longitude, a UTC moment on
 * the wanted date and 0 as the fourth argument. East and west of Greenwich, getSunrise and
 * getSunset must land within two minutes of the expected times, and both must be null on a day
 * when the sun never crosses the horizon.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;
import java.util.Date;

public class SunriseCalculatorTest {
    private static Date utc(String time) {
        return Date.from(Instant.parse(time));
    }

    private static void assertNear(String expected, Date actual) {
        // The delta is 2 * 60 * 1000 = 120000 ms, so an expected 03:47 passes for any instant from
        // 03:45 to 03:49. Comparing getTime values makes the test machine's time zone irrelevant.
        assertEquals(utc(expected).getTime(), actual.getTime(), 2 * 60 * 1000.0);
    }

    @Test
    public void givesKnownTimesEastAndWestOfGreenwich() {
        SunriseCalculator paris = new SunriseCalculator(48.8566, 2.3522, utc("2024-06-21T12:00:00Z"), 0);
        assertNear("2024-06-21T03:47:00Z", paris.getSunrise());
        assertNear("2024-06-21T19:58:00Z", paris.getSunset());

        SunriseCalculator newYork = new SunriseCalculator(40.7128, -74.0060, utc("2024-03-20T12:00:00Z"), 0);
        assertNear("2024-03-20T10:58:00Z", newYork.getSunrise());
        assertNear("2024-03-20T23:09:00Z", newYork.getSunset());
    }

    @Test
    public void givesNoTimesInPolarDayOrNight() {
        // At 69.65° north the sun stays up all day at the June solstice and down all day at the
        // December one, so neither date has a crossing and the calculator must give null rather
        // than a time.
        SunriseCalculator polarDay = new SunriseCalculator(69.65, 18.96, utc("2024-06-21T12:00:00Z"), 0);
        assertNull(polarDay.getSunrise());
        assertNull(polarDay.getSunset());
        SunriseCalculator polarNight = new SunriseCalculator(69.65, 18.96, utc("2024-12-21T12:00:00Z"), 0);
        assertNull(polarNight.getSunrise());
        assertNull(polarNight.getSunset());
    }
}
