// Stand-in for Unity's player, which a game build gets from Unity itself. A message meant for the
// game's scripts is written to the log (tag "Unity"), where the example and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity's UnitySendMessage, which calls the named method on that scene object,
        // nothing here reaches any script.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
