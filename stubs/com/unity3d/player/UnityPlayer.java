/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it logs each message
 * the app sends to a game object, so a run shows what reached the game.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Unity's UnityPlayer is also the view that renders the game; this stub has only the static send.
 */
public class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
