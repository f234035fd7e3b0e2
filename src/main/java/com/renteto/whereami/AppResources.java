package com.renteto.whereami;

/**
 * Resource arrays read by the views, taken from the R that aapt makes.
 */
final class AppResources {
    static final class styleable {
        static final int[] WhereAmI_MapInfoView = R.styleable.MapInfoView;
    }
}
