// Plain stand-in for the Unity engine's activity, which the game that loads this plug-in provides.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which creates the player view that runs the game.
 */
public class UnityPlayerActivity extends Activity {
}
