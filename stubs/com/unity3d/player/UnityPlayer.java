/*
 * Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here): it holds the activity the
 * game runs in and prints each message sent to the Unity side.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** Set by the host before any bridge is constructed. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
