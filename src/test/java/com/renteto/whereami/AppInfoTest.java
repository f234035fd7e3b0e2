/*
 * Checks, through real activity launches, that an unpaid app shows ads only after its fifth
 * counted launch. It also checks what the report key carries, and that setInAppPaid stores a
 * purchase, ignores a second token and clears the purchase on null.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void unpaidAppShowsAdsFromTheFifthLaunchAndTheReportKeyTellsIt() {
        WAIApplication app = (WAIApplication) RuntimeEnvironment.getApplication();
        // A fixed first-install time keeps the date field of the expected report key stable.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                Instant.parse("2026-01-02T12:00:00Z").toEpochMilli();
        AppInfo.init(app);

        ActivityController<WhereAmI> launch = null;
        for (int i = 0; i < 4; i++)
            launch = Robolectric.buildActivity(WhereAmI.class).create();
        // recreate supplies saved state, so the launch count stays at 4 and ads stay off.
        launch.recreate();
        assertFalse(AppInfo.showAds());
        // init runs again before the fifth create, which brings the count to 5 and turns ads on.
        AppInfo.init(app);
        Robolectric.buildActivity(WhereAmI.class).create();
        assertTrue(AppInfo.showAds());
        assertEquals("com.renteto.whereami/1.0/1/2026-01-02/5/0/st-xx-sa-aa-ct-ss-sr/F/English:USA",
                AppInfo.buildReportKey());

        SharedPreferences prefs = AppInfo.getPrefs();
        // Returns true because the paid state changed; the key, flag and time are all stored.
        assertTrue(AppInfo.setInAppPaid("token"));
        assertFalse(AppInfo.showAds());
        assertTrue(prefs.getBoolean("w_paid_inapp", false));
        assertEquals("token", prefs.getString("w_paid_key", null));
        assertTrue(prefs.getLong("w_paid_time", 0) > 0);
        assertTrue(AppInfo.buildReportKey().endsWith("/A/English:USA"));
        // A second token while already paid returns false and keeps the first token.
        assertFalse(AppInfo.setInAppPaid("another"));
        assertEquals("token", prefs.getString("w_paid_key", null));

        // Null clears the purchase; clearing again returns false because nothing changes.
        assertTrue(AppInfo.setInAppPaid(null));
        assertTrue(AppInfo.showAds());
        assertFalse(prefs.getBoolean("w_paid_inapp", true));
        assertFalse(prefs.contains("w_paid_key"));
        assertFalse(AppInfo.setInAppPaid(null));
    }
}
