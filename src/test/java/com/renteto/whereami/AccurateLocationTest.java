/*
 * Checks that a new AccurateLocation reports 1000 m accuracy, and that isAccurate holds only below
 * 80 m, with exactly 80 m still counting as not accurate.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccurateLocationTest {
    @Test
    public void countsOnlyAReportedAccuracyUnder80m() {
        AccurateLocation l = new AccurateLocation("gps");
        assertEquals(1000, l.getAccuracy(), 0);
        assertFalse(l.isAccurate());
        l.setAccuracy(80);
        assertFalse(l.isAccurate());
        l.setAccuracy(79);
        assertTrue(l.isAccurate());
    }
}
