package com.lorvimex.androidplugin;

import android.app.Activity;

import com.lorvimex.androidplugin.main.AndroidUltimatePlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, under Robolectric: the game's activity runs, the bridge is constructed and a
 * few of its calls are made, as a C# script would make them.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * No assertions: the test fails only if a call throws.
	 */
	@Test
	public void runAsUnityWould() {
		// Set before the bridge is built, as the field's comment in UnityPlayer asks.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The instance is not kept; the calls that follow are static.
		new AndroidUltimatePlugin();
		System.out.println("time: " + AndroidUltimatePlugin.getTime());
		System.out.println("package id: " + AndroidUltimatePlugin.getPackageId());
		System.out.println("Android version: " + AndroidUltimatePlugin.getAndroidVersion());
		AndroidUltimatePlugin.sendMessageFromJava();
	}
}
