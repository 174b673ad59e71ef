// Stand-in for the Unity engine's player: no engine runs here, so a message to the game is logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	private static final String TAG = "Unity";

	/** Logs "gameObject.methodName message". */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + " " + message);
	}
}
