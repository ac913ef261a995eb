/*
 * Covers the device-info, GPS and speech plugins using Robolectric's telephony, location,
 * speech-recognizer and text-to-speech shadows. Each test grants any permission it needs, builds
 * its plugin, and then checks either the static getters or the strings its anonymous listener adds
 * to heard. The speech and text-to-speech tests also reach private controllers by field, to fire
 * callbacks the shadows cannot fire and to read the engine's state.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorvimex.androidplugin.deviceinfo.DeviceInfoPlugin;
import com.lorvimex.androidplugin.deviceinfo.IDeviceInfoCallback;
import com.lorvimex.androidplugin.gps.GPSPlugin;
import com.lorvimex.androidplugin.gps.IGPS;
import com.lorvimex.androidplugin.speech.ISpeech;
import com.lorvimex.androidplugin.speech.SpeechController;
import com.lorvimex.androidplugin.speech.SpeechPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceGpsSpeechTest extends PluginTestCase {
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void deviceIdentifiers() {
		// Without READ_PHONE_STATE the telephony reads below would not be allowed to return the
		// shadow values.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimSerialNumber("8991101200003204510");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		new DeviceInfoPlugin();
		DeviceInfoPlugin.init();
		assertEquals("a1b2c3", DeviceInfoPlugin.getAndroidId());
		assertEquals("356938035643809", DeviceInfoPlugin.getTelephonyDeviceId());
		assertEquals("8991101200003204510", DeviceInfoPlugin.getTelephonySimSerialNumber());
		// The expected id is built from the three values: the high 64 bits are the Android id's
		// hashCode, and the low 64 bits are the device id's hashCode shifted up 32 bits, ORed with
		// the SIM serial's hashCode (an int, sign-extended to long).
		UUID expected = new UUID("a1b2c3".hashCode(), ((long) "356938035643809".hashCode() << 32) | "8991101200003204510".hashCode());
		assertEquals(expected.toString(), DeviceInfoPlugin.generateUniqueId());

		// checkSim follows the SIM state: false when the SIM is absent, true when it is ready.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(DeviceInfoPlugin.checkSim());
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(DeviceInfoPlugin.checkSim());
	}

	@Test
	public void advertisingIdArrivesFromTheBackground() throws Exception {
		// A one-element array lets the anonymous listener record which thread called it.
		final Thread[] from = new Thread[1];
		new DeviceInfoPlugin();
		DeviceInfoPlugin.init();
		DeviceInfoPlugin.setDeviceInfoCallbackListener(new IDeviceInfoCallback() {
			public void GetAdvertisingIdComplete(String id) { heard.add(id); from[0] = Thread.currentThread(); }
			public void GetAdvertisingIdFail(String reason) { heard.add("fail " + reason); }
		});
		DeviceInfoPlugin.getAdvertisingId();
		waitFor(() -> !heard.isEmpty());
		// The expected value is whatever the client itself reports, so the test does not depend on
		// a particular id.
		assertEquals(Arrays.asList(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()), heard);
		// The id must arrive on a thread other than the main looper's.
		assertNotSame(Looper.getMainLooper().getThread(), from[0]);
	}

	/**
	 * Builds a location for a given provider with only latitude and longitude set.
	 */
	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void locationReachesTheGame() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are on and both hold the same last fix, 51.5,-0.12, so the first reads do
		// not depend on which provider is asked.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.12));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12));
		new GPSPlugin();
		GPSPlugin.initGPS(1000, 1);
		GPSPlugin.setLocationChangeListener(new IGPS() {
			public void LocationChange(double latitude, double longitude) { heard.add("LocationChange " + latitude + "," + longitude); }
			public void GetLocationComplete(double latitude, double longitude) { heard.add("GetLocationComplete " + latitude + "," + longitude); }
			public void GetLocationFail() { heard.add("GetLocationFail"); }
			public void EnableGPS(String status) { heard.add("EnableGPS " + status); }
		});
		assertTrue(GPSPlugin.checkGPS());
		// getLocation returns latitude and longitude joined by a comma.
		assertEquals("51.5,-0.12", GPSPlugin.getLocation());
		assertEquals(51.5, GPSPlugin.getLatitude(), 1e-9);
		assertEquals(-0.12, GPSPlugin.getLongitude(), 1e-9);
		GPSPlugin.getLocationWithCallback();
		// The completion is checked with no idle in between, so getLocationWithCallback answers
		// before it returns.
		assertTrue(heard.contains("GetLocationComplete 51.5,-0.12"));

		// A simulated network fix reaches the listener after idle and also changes what
		// getLatitude returns.
		shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35));
		idle();
		assertTrue(heard.contains("LocationChange 48.85,2.35"));
		assertEquals(48.85, GPSPlugin.getLatitude(), 1e-9);
		// Turning the network provider off is reported to the listener as "EnableGPS Disable".
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		assertTrue(heard.contains("EnableGPS Disable"));
		// With the network off, GPS is asked although a fix is kept from before.
		assertTrue(GPSPlugin.checkGPS());
		// Reporting 40.42,-3.7 rather than the kept 48.85,2.35 fix shows that the callback read
		// GPS's last known location.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.42, -3.7));
		GPSPlugin.getLocationWithCallback();
		assertTrue(heard.contains("GetLocationComplete 40.42,-3.7"));
		// Turning the network back on is reported as "EnableGPS Enable".
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		idle();
		assertTrue(heard.contains("EnableGPS Enable"));

		GPSPlugin.stopGPS();
		// stopGPS leaves no listener registered for location updates.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, checkGPS is false.
		assertFalse(GPSPlugin.checkGPS());
	}

	@Test
	public void gpsAlertOpensLocationSettings() {
		new GPSPlugin();
		GPSPlugin.initGPS(1000, 1);
		GPSPlugin.showGPSAlert();
		// Pressing the alert's positive button, followed by idle, starts the location-source
		// settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedActivity().getAction());
	}

	@Test
	public void speechIsRecognized() throws Exception {
		new SpeechPlugin();
		// With nothing able to handle ACTION_RECOGNIZE_SPEECH, the check is false. Registering a
		// ResolveInfo for that intent turns it true.
		assertFalse(SpeechPlugin.checkSpeechRecognizer());
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.recognizer";
		recognizer.activityInfo.name = "Recognize";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		assertTrue(SpeechPlugin.checkSpeechRecognizer());

		SpeechPlugin.setSpeechEventListener(new ISpeech() {
			public void ReadyForSpeech(String message) { heard.add(message); }
			public void BeginningOfSpeech(String message) { heard.add(message); }
			public void EndOfSpeech(String message) { heard.add(message); }
			public void Error(String message) { heard.add(message); }
			public void Results(String message) { heard.add("Results " + message); }
		});
		// The count passed in becomes EXTRA_MAX_RESULTS on the recognizer intent.
		SpeechPlugin.startListening(3);
		SpeechRecognizer speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(3, shadowOf(speech).getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		shadowOf(speech).triggerOnReadyForSpeech(new Bundle());
		// The recognizer's own callback, which Robolectric cannot trigger.
		((SpeechController) field(SpeechPlugin.class, "speechController")).onBeginningOfSpeech();
		shadowOf(speech).triggerOnEndOfSpeech();
		shadowOf(speech).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("deal", "wheel")));
		// The two recognized phrases are expected back joined by a comma, as "deal,wheel".
		shadowOf(speech).triggerOnResults(results);
		idle();
		// Events reach the listener in the order they were fired, each named after its callback.
		assertEquals(Arrays.asList("ReadyForSpeech", "BeginningOfSpeech", "EndOfSpeech", "Error", "Results deal,wheel"), heard);

		// Removing the listener leaves the recognizer alive. Only destroySpeechController destroys
		// it.
		SpeechPlugin.removeSpeechRecognizerListener();
		assertFalse(shadowOf(speech).isDestroyed());
		SpeechPlugin.destroySpeechController();
		assertTrue(shadowOf(speech).isDestroyed());
	}

	@Test
	public void textIsSpokenOnceTheEngineIsReady() throws Exception {
		// Registering US availability lets the shadow engine accept that language.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		new SpeechPlugin();
		// SpeakOut is called before the engine has initialised, so the text must be held back
		// until onInit.
		SpeechPlugin.SpeakOut("Your move");
		TextToSpeech tts = (TextToSpeech) field(field(SpeechPlugin.class, "textToSpeechController"), "tts");
		// Clearing the last spoken text proves that the text checked next was spoken by onInit.
		shadowOf(tts).clearLastSpokenText();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Your move", shadowOf(tts).getLastSpokenText());
		// Once the engine is ready, SpeakOut speaks immediately.
		SpeechPlugin.SpeakOut("Well played");
		assertEquals("Well played", shadowOf(tts).getLastSpokenText());
		SpeechPlugin.shutDownTextToSpeechService();
		assertTrue(shadowOf(tts).isShutdown());
	}
}
