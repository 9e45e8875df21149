// Stand-in for the Unity engine's player (the engine is not rebuilt): each message sent to a
// game object is logged under the tag "Unity" instead of reaching a script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
