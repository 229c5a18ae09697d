/*
 * Holds the custom JPush message permission string, built from the app's package name.
 */
package com.selmedor.selmedor;

public final class Manifest {
    public static final class permission {
        /**
         * 极光推送权限
         */
        public static final java.lang.String JPUSH_MESSAGE = "com.selmedor.selmedor"
                + ".permission.JPUSH_MESSAGE";
    }

}
