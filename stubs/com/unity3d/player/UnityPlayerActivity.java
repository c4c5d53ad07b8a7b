// Stand-in for Unity's game activity, the app's launch activity; the jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty, unlike Unity's activity, which sets up the game's player view.
 */
public class UnityPlayerActivity extends Activity {
}
