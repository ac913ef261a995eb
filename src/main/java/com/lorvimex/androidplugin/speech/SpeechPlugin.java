/*
 * Static Unity-facing facade over speech recognition and text to speech, tied to the current Unity
 * activity. The constructor stores that activity, creates the recognition controller and queues
 * creation of both the recognizer and the speech engine. Every other method posts its work to the
 * UI thread, so calls made from another thread run in the order they were made. Debug toasts
 * accompany each action while isDebug is set.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SpeechPlugin {
	private static Activity activity;
	/**
	 * Starts true. SetDebug(0) turns the toasts off, and the flag is also passed into each
	 * startListening call.
	 */
	private static boolean isDebug = true;

	private static SpeechController speechController;
	private static TextToSpeechController textToSpeechController;

	public SpeechPlugin(){
		activity = UnityPlayer.currentActivity;
		speechController = new SpeechController(activity);
		initSpeechController();
		initTextToSpeech();
	}

	public static void SetDebug(final int val){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(val == 0)
					isDebug = false;
				else 
				{
					isDebug = true;
					Toast.makeText(activity, "[VibratorPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});   
	}

	public static boolean checkSpeechRecognizer(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(isDebug)
					Toast.makeText(activity, "checking SpeechRecognizer...", Toast.LENGTH_SHORT).show();
			}
		});
		// Runs the support check on the UI thread and blocks the calling thread in get until it
		// finishes. An interruption, or an exception inside the check, yields false.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return speechController.checkSupport(isDebug);
			}
		});
		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;	
	}

	/********************************* speech2txt ********************************/
	public static void initSpeechController(){
		// Posted rather than run inline, so the recognizer is created on the UI thread, which the
		// platform recognizer requires.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				speechController.init();
			}
		});
	}

	public static void setSpeechEventListener(final ISpeech ispeech){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				speechController.setSpeechEventListener(ispeech);
			}
		});
	}

	public static void startListening(final int NumberOfResults){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Passes the current debug flag, which the controller keeps for its callbacks
				// during this session.
				speechController.startListening(NumberOfResults, isDebug);	
				if(isDebug)
					Toast.makeText(activity, "[SpeechController] startListening", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void removeSpeechRecognizerListener(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				speechController.removeSpeechRecognizerListener();	
				if(isDebug)
					Toast.makeText(activity, "[SpeechController] removeListener", Toast.LENGTH_SHORT).show();
			}
		});	
	}

	public static void destroySpeechController(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Stops and destroys the shared recognizer, so initSpeechController must run again
				// before another startListening.
				speechController.destroySpeechController();	
				if(isDebug)
					Toast.makeText(activity, "[SpeechController] destroySpeechController", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/********************************* TextToSpeech ********************************/
	public static void initTextToSpeech(){	
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Created on the UI thread; SpeakOut and shutDownTextToSpeechService rely on this
				// runnable having already run.
				textToSpeechController = new TextToSpeechController(activity);
			}
		});
	}

	public static void SpeakOut(final String whatToSay){	
		activity.runOnUiThread(new Runnable() {
			public void run() {
				textToSpeechController.speakOut(whatToSay);
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeech] SpeakOut: "+ whatToSay, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void shutDownTextToSpeechService(){	
		activity.runOnUiThread(new Runnable() {
			public void run() {
				textToSpeechController.Shutdown();
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeech] shutDownTextToSpeechService", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
