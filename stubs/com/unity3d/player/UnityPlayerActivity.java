// Stand-in for the Unity engine's main activity (the engine is not rebuilt): a plain Activity
// that the launcher starts and that the billing bridge is handed.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
