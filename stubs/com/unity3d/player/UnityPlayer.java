// Stand-in for the Unity engine's own class, for building and testing outside Unity; the jar leaves it
// out, since Unity's build brings the real one. It only logs each message under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
