/*
 * Holds the name of the app's custom push-message permission as a constant.
 */
package com.belnetec.mo365;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.belnetec.mo365.permission.JPUSH_MESSAGE";
    }
}
