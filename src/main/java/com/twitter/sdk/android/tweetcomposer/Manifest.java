/*
 * Holds one custom permission string in a nested permission class.
 */
package com.twitter.sdk.android.tweetcomposer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.bralatix.neko.permission.C2D_MESSAGE";
    }
}
