/*
 * Declares seven consecutive int constants, s1 through s7, as public static finals in a nested
 * class so other code can refer to them by name.
 */
package com.google.android.gms.ads.d;

public final class a {

    public static final class a_2 {
        public static final int s1 = 2131558517;
        public static final int s2 = 2131558518;
        public static final int s3 = 2131558519;
        public static final int s4 = 2131558520;
        public static final int s5 = 2131558521;
        public static final int s6 = 2131558522;
        public static final int s7 = 2131558523;
    }
}
