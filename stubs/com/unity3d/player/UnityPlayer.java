// Stand-in for Unity's engine class (the host program, which can't run here). It delivers nothing:
// each message is logged under the tag "Unity" as "<object>.<method> <message>", so that runs and
// tests can read what the Unity object would get. Compiled with the plug-in, left out of its jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String objectName, String methodName, String message) {
		Log.i("Unity", objectName + "." + methodName + " " + message);
	}
}
