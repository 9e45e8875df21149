/*
 * Declares one string constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.twitter.sdk.android.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.bralatix.neko.permission.C2D_MESSAGE";
    }
}
