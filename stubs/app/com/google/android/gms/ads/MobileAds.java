package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the mobile ads SDK's initializer, which is not rebuilt: it starts nothing
 * and shows no ad.
 */
public class MobileAds {
    /**
     * Both arguments are ignored, unlike the SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
