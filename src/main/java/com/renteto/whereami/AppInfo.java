/*
 * Holds app-wide facts in static fields: package and version data, install time, launch and
 * session counts, usage flags and paid state. init must run before anything else, because getPrefs
 * and getDefaultPrefs use the application it stores, and it loads the paid state from the private
 * "WhereAmI" preferences. setInAppPaid changes and saves that state, isPaid and showAds read it,
 * and buildReportKey joins the fields into one slash-separated string.
 */
package com.renteto.whereami;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppInfo
{
    enum PaidType { PAID_INAPP, PAID_LEGACY, PAID_UNKNOWN }

    static String appName = "";
    static long installTime;
    static long launchCount;
    static long sessionCount;
    static boolean stFlag, saFlag, aaFlag, ctFlag, ssFlag, srFlag;

    private static WAIApplication wapp;
    private static String packageName = "";
    private static int versionCode;
    private static String versionName = "";
    private static PaidType paidType = PaidType.PAID_UNKNOWN;
    private static long paidTime = 0L;

    public static boolean adsAlwaysOn = false;

    static SharedPreferences getPrefs() {
        return wapp.getSharedPreferences("WhereAmI", Context.MODE_PRIVATE);
    }

    static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(wapp);
    }

    static void init(WAIApplication app)
    {
        wapp = app;
        appName = app.getResources().getString(R.string.app_name);
        packageName = app.getPackageName();

        PackageManager manager;
        PackageInfo info;
        // If the package lookup fails, versionCode, versionName and installTime keep their
        // defaults of 0, "" and 0, and init continues.
        try {
            manager = app.getPackageManager();
            info = manager.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
            installTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WhereAppInfo", "No package info for '"+packageName+"'");
        }

        // Only the exact resource text "yes" turns ads on for everyone; any other value leaves the
        // choice to showAds' paid and launch-count test.
        adsAlwaysOn = app.getResources().getString(R.string.adsAlwaysOn).equals("yes");

        SharedPreferences prefs = getPrefs();
        // WhereAmI counts each launch.
        launchCount = prefs.getLong("w_launch_count", 0);
        // The legacy flag is checked first, so when both flags are stored the state is
        // PAID_LEGACY.
        if (prefs.getBoolean("w_paid", false)) {
            paidTime = prefs.getLong("w_paid_time", 0);
            paidType = PaidType.PAID_LEGACY;
        }
        else if (prefs.getBoolean("w_paid_inapp", false)) {
            paidTime = prefs.getLong("w_paid_time", 0);
            paidType = PaidType.PAID_INAPP;
        }
    }

    /**
     * Returns true only when the state changed. A non-null token switches any other state to
     * PAID_INAPP; a null token reverts only PAID_INAPP to PAID_UNKNOWN. The "w_paid" key is never
     * touched, so a legacy user given a token shows PAID_INAPP until the next init, which reads
     * PAID_LEGACY again.
     */
    static boolean setInAppPaid(String token) {
        if (token != null) {
            if (paidType == PaidType.PAID_INAPP)
                return false;
            paidType = PaidType.PAID_INAPP;
            getPrefs().edit().putBoolean("w_paid_inapp", true).putString("w_paid_key", token)
                    .putLong("w_paid_time", System.currentTimeMillis()).apply();
            return true;
        }
        else {
            if (paidType != PaidType.PAID_INAPP)
                return false;
            paidType = PaidType.PAID_UNKNOWN;
            getPrefs().edit().putBoolean("w_paid_inapp", false)
                    .remove("w_paid_key").remove("w_paid_time").apply();
            return true;
        }
    }

    static boolean isPaid() {
        return paidType == PaidType.PAID_LEGACY || paidType == PaidType.PAID_INAPP;
    }

    static boolean showAds() {
        // Example: unpaid with launchCount 4 gives false and with 5 gives true; adsAlwaysOn true
        // gives true even when paid.
        return adsAlwaysOn || (!isPaid() && launchCount >= 5);
    }

    static String buildReportKey()
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String firstUse = fmt.format(new Date(installTime));
        Locale local = Locale.getDefault();
        StringBuilder sb = new StringBuilder(packageName).append('/').append(versionName).append('/').append(versionCode).append('/').append(firstUse);
        sb.append('/');
        sb.append(launchCount).append('/').append(sessionCount);
        // Each flag is upper case when set and lower case when clear, e.g. "ST-xx-sa-AA-ct-ss-sr";
        // the "xx" slot is fixed.
        sb.append('/').append(stFlag? "ST": "st").append('-').append("xx-");
        sb.append(saFlag? "SA": "sa").append('-').append(aaFlag? "AA": "aa");
        sb.append('-').append(ctFlag? "CT": "ct").append('-').append(ssFlag? "SS": "ss");
        sb.append('-').append(srFlag? "SR": "sr");
        // P is legacy paid, A is in-app paid, F is anything else.
        sb.append("/").append(paidType == PaidType.PAID_LEGACY? 'P': paidType == PaidType.PAID_INAPP? 'A': 'F');
        sb.append('/').append(local.getDisplayLanguage(Locale.ENGLISH)).append(':').append(local.getISO3Country());
        return sb.toString();
    }
}
