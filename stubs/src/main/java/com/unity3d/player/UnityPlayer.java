// Plain stand-in for the Unity engine's player: each message meant for a game object is logged with
// the tag "Unity", so that a run shows it and a test reads it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Only logs the message, unlike Unity, which calls the named method on the named game object
     * with the string.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
