/*
 * Drives the alarm, audio recorder, flashlight and vibrator plugins against Robolectric shadows
 * and checks what reached the system services. Custom shadows stand in for device behaviour the
 * default shadows lack: sound-pool streams with their own ids, a recorder whose stop fails, and a
 * camera that cannot be opened. Plugin state that has no public getter is read through the field
 * helper. The base class supplies idle(), which runs the main looper, and waitFor(), which polls a
 * condition while work runs on another thread.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import com.lorvimex.androidplugin.alarm.AlarmConstants;
import com.lorvimex.androidplugin.alarm.AlarmManagerBroadcastReceiver;
import com.lorvimex.androidplugin.alarm.AlarmPlugin;
import com.lorvimex.androidplugin.alarm.AlarmRingManager;
import com.lorvimex.androidplugin.alarm.AlarmService;
import com.lorvimex.androidplugin.audiorecorder.AudioRecorderController;
import com.lorvimex.androidplugin.audiorecorder.AudioRecorderPlugin;
import com.lorvimex.androidplugin.flashlight.Flashlight;
import com.lorvimex.androidplugin.flashlight.FlashlightPlugin;
import com.lorvimex.androidplugin.vibrator.VibratorPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmAudioTest extends PluginTestCase {

	/**
	 * The shadow of this manager records each scheduled alarm with its type, trigger time,
	 * interval and PendingIntent.
	 */
	private AlarmManager alarmManager() {
		return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	private ScheduledAlarm onlyAlarm() {
		// Asserting exactly one alarm makes each later scheduling call also prove that it replaced
		// the previous alarm instead of adding one.
		assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
		return shadowOf(alarmManager()).peekNextScheduledAlarm();
	}

	private static Calendar today(int hour, int minute) {
		// Seconds are left at the current time. A lenient Calendar rolls out-of-range values, so
		// today(24, 10) means tomorrow at 00:10.
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, hour);
		expected.set(Calendar.MINUTE, minute);
		return expected;
	}

	private void assertAlarmAt(Calendar expected) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(onlyAlarm().getTriggerAtMs());
		// Only day, hour and minute are compared, because the plugin's seconds and the helper's
		// seconds need not match.
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(expected.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
		assertEquals(expected.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
	}

	@Test
	public void alarmsAreScheduledAndCancelled() {
		new AlarmPlugin();
		AlarmPlugin.init();
		// The arguments are 7:30 with title, text and ticker. The result must be a wake-up
		// wall-clock alarm with no repeat interval.
		AlarmPlugin.setOneTimeAlarm(7, 30, "Wake", "Time to play", "Alarm");
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(0, alarm.getIntervalMs());
		assertAlarmAt(today(7, 30));
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmManagerBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		// The default of false means the check passes only if the extra is present and true.
		assertTrue(fired.getBooleanExtra(AlarmConstants.ACTION.ONE_TIME, false));

		AlarmPlugin.setRepeatingAlarm(8, 15, "Wake", "Daily", "Alarm");
		// A daily repeating alarm uses AlarmManager.INTERVAL_DAY as its interval.
		assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().getIntervalMs());
		assertAlarmAt(today(8, 15));
		AlarmPlugin.setRepeatingAlarmWithInterval(9, 0, 60000, "Tournament", "Often", "Alarm");
		assertEquals(60000, onlyAlarm().getIntervalMs());
		assertAlarmAt(today(9, 0));
		// The new alarm's texts replace the first one's.
		fired = shadowOf(onlyAlarm().operation).getSavedIntent();
		// A default of true here means the check fails unless the repeating alarm really stored
		// false.
		assertFalse(fired.getBooleanExtra(AlarmConstants.ACTION.ONE_TIME, true));
		Notification shown = fired.getParcelableExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION);
		assertEquals("Tournament", shown.extras.getString(Notification.EXTRA_TITLE));

		// The time is taken before the call, so the measured delay is at least what was asked.
		long before = System.currentTimeMillis();
		AlarmPlugin.setQuickRepeatingAlarmWithInterval(10, 5000, "Soon", "Quick", "Alarm");
		assertEquals(5000, onlyAlarm().getIntervalMs());
		long in = onlyAlarm().getTriggerAtMs() - before;
		// The first argument is seconds: 10 gives a trigger 10000 ms after the call, with 1000 ms
		// of slack for the call itself.
		assertTrue(in + " ms", in >= 10000 && in < 11000);
		AlarmPlugin.setQuickRepeatingAlarmWithInterval(90, 5000, "Soon", "Quick", "Alarm");
		in = onlyAlarm().getTriggerAtMs() - before;
		// Asking for 90 seconds gives a trigger only 60000 ms away, so this delay is capped at a
		// minute.
		assertTrue(in + " ms", in >= 60000 && in < 61000);

		AlarmPlugin.cancelAlarm();
		// Cancelling removes the single alarm, leaving none scheduled.
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void outOfRangeAlarmTimesAreClamped() {
		new AlarmPlugin();
		AlarmPlugin.init();
		AlarmPlugin.setOneTimeAlarm(-3, -5, "Wake", "Clamped", "Alarm");
		// The expected times fix the plugin's clamping. Hour -3 and minute -5 give 1:00. Hour 22
		// with minute 75 gives 23:00.
		assertAlarmAt(today(1, 0));
		AlarmPlugin.setOneTimeAlarm(22, 75, "Wake", "Clamped", "Alarm");
		assertAlarmAt(today(23, 0));
		AlarmPlugin.setOneTimeAlarm(30, 10, "Wake", "Clamped", "Alarm");
		// Hour 30 with minute 10 lands on 24:10, which is tomorrow at 00:10. Hour 25 with minute
		// 70 gives 1:00 today.
		assertAlarmAt(today(24, 10));
		AlarmPlugin.setOneTimeAlarm(25, 70, "Wake", "Clamped", "Alarm");
		assertAlarmAt(today(1, 0));
	}

	@Test
	public void firedAlarmNotifiesAndRings() throws Exception {
		new AlarmPlugin();
		AlarmPlugin.init();
		AlarmPlugin.setOneTimeAlarm(7, 30, "Wake", "Time to play", "Alarm");
		// fireAlarm sends the stored broadcast, and idle() lets the receiver run on the main
		// looper before the checks.
		shadowOf(alarmManager()).fireAlarm(onlyAlarm());
		idle();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(AlarmConstants.CODE.ALARM_NOTIFICATION_ID));
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());

		// The device's alarm sound, as the media player knows it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric records started services but does not run them, so the service is built and
		// given one start command by hand.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
		Ringtone ringtone = (Ringtone) field(AlarmRingManager.getInstance(), "ringtone");
		assertTrue(ringtone.isPlaying());

		AlarmPlugin.stopAlarm();
		assertEquals(AlarmService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(AlarmConstants.CODE.ALARM_NOTIFICATION_ID));
		// A stopped service is only recorded by Robolectric, so destroy() is called by hand to
		// reach the teardown that silences the ringtone.
		service.destroy();
		assertFalse(ringtone.isPlaying());

		// playAlarm starts the same service again.
		AlarmPlugin.playAlarm();
		assertEquals(AlarmService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	/** A sound pool whose streams have ids of their own, as on a device, and that tells what it is asked. */
	@Implements(SoundPool.class)
	public static class StreamSoundPool extends ShadowSoundPool {
		/**
		 * Shared by all tests in the JVM, so the test that uses it clears it first.
		 */
		static final List<String> calls = new ArrayList<String>();
		private int streams = 100;
		@Implementation protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
			super._play(soundID, left, right, priority, loop, rate, playerIId);
			// Ids count up from 101, so a later stop or pause shows which play it targeted. For
			// example, the second play gets id 102.
			return ++streams;
		}
		/**
		 * These record the call instead of acting, so the order of stop, pause and release can be
		 * asserted.
		 */
		@Implementation protected void stop(int streamID) { calls.add("stop " + streamID); }
		@Implementation protected void pause(int streamID) { calls.add("pause " + streamID); }
		@Implementation protected void release() { calls.add("release"); }
	}

	/** A recorder that captured nothing yet: its stop fails, as a device's does. */
	@Implements(MediaRecorder.class)
	public static class NoDataMediaRecorder extends ShadowMediaRecorder {
		/**
		 * Lets the test check that a failed stop still releases the recorder.
		 */
		@Implementation protected void stop() { throw new RuntimeException("stop failed."); }
	}

	@Test
	@Config(shadows = StreamSoundPool.class)
	public void micRecordingToAFileAndPlayback() throws Exception {
		StreamSoundPool.calls.clear();
		new AudioRecorderPlugin();
		AudioRecorderPlugin.initAudioRecorder("/data/game", "take", true);
		Object micRecorder = field(AudioRecorderPlugin.class, "micRecorder");
		// With the persistent flag, the output is the given path, a slash, the filename and
		// ".3gpp".
		assertEquals("/data/game/take.3gpp", field(micRecorder, "outputFile"));
		AudioRecorderPlugin.initAudioRecorder("recordings/", "take", false);
		String output = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recordings/take.3gpp";
		// Without the flag, the path is relative to external storage, and the folder is created as
		// well.
		assertEquals(output, field(micRecorder, "outputFile"));
		assertTrue(new File(output).getParentFile().isDirectory());

		AudioRecorderPlugin.startAudioRecord();
		MediaRecorder recorder = (MediaRecorder) field(micRecorder, "myRecorder");
		ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
		assertEquals(output, shadowRecorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		AudioRecorderPlugin.stopAudioRecord();
		// Stopping also releases the recorder, so each recording needs a new MediaRecorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());

		// Registers the recording as 1000 ms long; that duration sets the auto-stop time checked
		// below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.fromFile(new File(output))), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioRecorderPlugin.loadRecordedAudio();
		AudioRecorderPlugin.loadRecordedAudio();
		// Loading again released the first pool, and that release is the first recorded call.
		assertEquals("release", StreamSoundPool.calls.remove(0));
		SoundPool soundPool = (SoundPool) field(micRecorder, "soundPool");
		AudioRecorderPlugin.playAudioRecord(1f);
		// A play asked for before the pool reports the load done produces nothing.
		assertFalse(shadowOf(soundPool).wasPathPlayed(output));
		shadowOf(soundPool).notifyPathLoaded(output, true);
		AudioRecorderPlugin.setVolume(0.5f);
		AudioRecorderPlugin.playAudioRecord(2.5f);
		AudioRecorderPlugin.playAudioRecord(1f);
		// Of the plays at pitch 2.5 and 1, only the first went through, because the second came
		// while it was still playing.
		assertEquals(1, shadowOf(soundPool).getPathPlaybacks(output).size());
		Playback played = shadowOf(soundPool).getPathPlaybacks(output).get(0);
		// A pitch of 2.5 is played at rate 1.9. The volume set before, 0.5, reaches the left
		// channel.
		assertEquals(1.9f, played.rate, 1e-6);
		assertEquals(0.5f, played.leftVolume, 1e-6);

		// A play ends on its own once the recording's length has passed at its rate.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(527));
		AudioRecorderPlugin.playAudioRecord(1f);
		assertEquals(2, shadowOf(soundPool).getPathPlaybacks(output).size());

		for (Runnable endPlay : new Runnable[] {AudioRecorderPlugin::pauseAudioRecordPlay,
				AudioRecorderPlugin::stopAudioRecordPlay, AudioRecorderPlugin::releaseAudio}) {
			// After n plays the current stream id is 100 + n, for example 102 after two plays.
			int plays = shadowOf(soundPool).getPathPlaybacks(output).size();
			endPlay.run();
			// The stream that is playing is paused or stopped, then the recording is loaded again.
			assertTrue(StreamSoundPool.calls.remove(0).endsWith(" " + (100 + plays)));
			shadowOf(soundPool).notifyPathLoaded(output, true);
			AudioRecorderPlugin.playAudioRecord(1.5f);
			assertEquals(plays + 1, shadowOf(soundPool).getPathPlaybacks(output).size());
		}
	}

	@Test
	@Config(shadows = NoDataMediaRecorder.class)
	public void aRecorderThatFailsToStopOrIsReleasedLetsANewRecordingStart() throws Exception {
		new AudioRecorderPlugin();
		AudioRecorderPlugin.initAudioRecorder("recordings/", "take", false);
		Object micRecorder = field(AudioRecorderPlugin.class, "micRecorder");
		AudioRecorderPlugin.startAudioRecord();
		MediaRecorder first = (MediaRecorder) field(micRecorder, "myRecorder");
		AudioRecorderPlugin.stopAudioRecord();
		// The shadow's stop throws, yet the recorder still ends released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		AudioRecorderPlugin.startAudioRecord();
		AudioRecorderPlugin.releaseAudio();
		AudioRecorderPlugin.startAudioRecord();
		// Both a failed stop and a release leave the plugin able to start a new recorder that
		// records.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field(micRecorder, "myRecorder")).getState());
	}

	@Test
	public void rawPcmIsRecordedAndPlayedBack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			short next = 0;
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				// Samples count up 0, 1, 2, and so on, so their order in the file proves nothing
				// was dropped or reordered.
				for (int i = 0; i < size; i++) buffer[offset + i] = next++;
				return size;
			}
		});
		AudioRecorderController controller = new AudioRecorderController(activity);
		// Robolectric's minimum buffer size leaves out the channel count, and at 44100 Hz it is no
		// whole number of stereo frames; at 48000 Hz it is, as on a device.
		java.lang.reflect.Field rate = AudioRecorderController.class.getDeclaredField("freqset");
		rate.setAccessible(true);
		rate.set(controller, 48000);
		final File pcm = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		// With no path given, the recording goes to test.pcm in external storage, the file checked
		// here.
		controller.startAudioRecord(null, null, false);
		// Recording runs on another thread, so the test waits until more than 1000 bytes have
		// reached the file.
		waitFor(() -> pcm.length() > 1000);
		controller.stopAudioRecord();
		long length = -1;
		// The writer may still flush after stop, so the file is read only once its length stays
		// the same for 100 ms.
		while (length != pcm.length()) {
			length = pcm.length();
			Thread.sleep(100);
		}
		ByteBuffer recorded = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(pcm.toPath()));
		// ByteBuffer reads big-endian by default, so the file must hold samples 0 to 99 in that
		// byte order.
		for (short i = 0; i < 100; i++) assertEquals(i, recorded.getShort());

		// Robolectric drops the samples that an AudioTrack is handed as shorts; the toast tells that
		// the file was read back and handed to the track.
		controller.playAudioRecord();
		assertEquals("PlayAudioRecord()\n" + pcm.getAbsolutePath() + "\n48000", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flashlightTorchGoesOnAndOff() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		new FlashlightPlugin();
		// Turning the torch on sets torch flash mode and starts the preview. Off sets
		// FLASH_MODE_OFF and stops it.
		FlashlightPlugin.setFlashlightOn();
		Camera camera = (Camera) field(field(FlashlightPlugin.class, "flashlight"), "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		FlashlightPlugin.setFlashlightOff();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(shadowOf(camera).isPreviewing());
		FlashlightPlugin.setFlashlightOn();
		FlashlightPlugin.releaseFlashlight();
		assertTrue(shadowOf(camera).isReleased());
		// A later call opens the camera again and lights the torch.
		FlashlightPlugin.setFlashlightOn();
		// Read again because the release dropped the old Camera and the plugin opened a new one.
		camera = (Camera) field(field(FlashlightPlugin.class, "flashlight"), "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera {
		/**
		 * Makes Camera.open() throw, as it does when another app holds the camera.
		 */
		@Implementation protected static Camera open() { throw new RuntimeException("Fail to connect to camera service"); }
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void withoutAFlashOrAFreeCameraTheTorchStaysOff() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		new Flashlight(activity).onOffFlashLight();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		// Without the flash feature, the plugin shows this dialog instead of opening the camera.
		assertEquals("Flash light is not available in this android device", shadowOf(popup).getMessage());

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		new FlashlightPlugin();
		FlashlightPlugin.setFlashlightOn();
		// With the feature present but the camera busy, the torch state stays false.
		assertFalse((Boolean) field(field(FlashlightPlugin.class, "flashlight"), "isFlashlightOn"));
	}

	@Test
	public void vibrationStartsAndOnlyItsOwnIsStopped() {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		new VibratorPlugin();
		VibratorPlugin.init();
		VibratorPlugin.vibrate(500L);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		long[] pattern = {0, 100, 50, 100};
		VibratorPlugin.vibrate(pattern);
		assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
		// Repeat index 0 makes Android's vibrate(long[], int) loop the pattern from its start
		// until cancelled.
		assertEquals(0, shadowOf(vibrator).getRepeat());
		VibratorPlugin.stopVibrate();
		assertFalse(shadowOf(vibrator).isVibrating());

		vibrator.vibrate(300);
		VibratorPlugin.stopVibrate();
		// A vibration started directly on the Vibrator after the plugin's ended survives
		// stopVibrate.
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
