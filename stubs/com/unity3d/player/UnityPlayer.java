// Stand-in for the Unity engine's player: each message meant for a Unity object is written to the
// log under the tag "Unity", so that a run or a test can read what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
