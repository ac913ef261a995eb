package com.lorvimex.androidplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Does what Unity does before a game calls a bridge: an activity runs and is handed over as
 * UnityPlayer.currentActivity. The test thread is the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected Activity activity;

	@Before
	public void startGameActivity() {
		// setup() takes the activity through create, start and resume, so code under test sees a
		// running activity, as in a game.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	protected static void idle() {
		// Runs only the main looper's tasks that are already due.
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the UI thread's queue until the condition holds, for work done on other threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after ten seconds of wall time; the sleep gives other threads time between
		// passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			Thread.sleep(5);
		}
	}

	protected Intent nextStartedActivity() {
		// Each call takes one intent off the record; null when none was started since.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Reads a private field, for state the code keeps to itself. */
	protected static Object field(Object owner, String name) throws Exception {
		// A Class owner reads a static field. getDeclaredField finds only fields declared by that
		// exact class, not inherited ones.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}
}
