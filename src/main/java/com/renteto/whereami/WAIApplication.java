/*
 * Holds the one LocationTracker reached through getApplication() and, on create, sets up AppInfo
 * and LocationInfo before loading tracker state from AppInfo's preferences.
 */
package com.renteto.whereami;

import android.app.Application;

public class WAIApplication extends Application
{
    LocationTracker appState = new LocationTracker();
    private boolean adsInitialized = false;

    public void initAds() {
        // Later calls do nothing after the first.
        if (!adsInitialized) {
            com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.ad_app_id));
            adsInitialized = true;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppInfo.init(this);
        LocationInfo.init(this);

        appState.loadState(AppInfo.getPrefs());

        String lenient = getResources().getString(R.string.ignoreGeoTimestamp);
        appState.setAllowStale("yes".equals(lenient));
    }
}
