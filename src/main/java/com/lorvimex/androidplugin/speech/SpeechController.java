/*
 * Wraps the platform speech recognizer and relays its callbacks to an ISpeech listener on the
 * activity's UI thread, with optional debug toasts. Callers run init first to create the
 * recognizer and may set the listener at any time. They then call startListening, which registers
 * this object as the recognition listener and starts a session. Ready, beginning, end and error
 * events reach the listener as fixed strings, and results arrive as one comma-joined string of
 * every hypothesis. Buffer, event, partial-result and volume callbacks are only logged or toasted.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SpeechController implements RecognitionListener  {
	/**
	 * The recognizer is static, so calling init again replaces the one shared by every controller,
	 * and the one it replaces is destroyed.
	 */
	private static SpeechRecognizer speechRecognizer;
	private Activity activity;
	/**
	 * Set by each startListening call and read by the callbacks, so debug toasts follow the flag
	 * of the latest session.
	 */
	private boolean isDebug = false;

	private ISpeech ispeech = null;

	public SpeechController(Activity activity) {
		this.activity = activity;
	}

	public void init(){
		// Destroys the previous shared recognizer first so only one instance stays alive.
		if (speechRecognizer != null) speechRecognizer.destroy();
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity.getApplicationContext());		
	}

	public void setSpeechEventListener(ISpeech ispeech){
		this.ispeech = ispeech;		
	}

	/**
	 * Reports whether any installed activity handles the speech recognition intent. The parameter,
	 * not the field, controls the toast.
	 */
	public boolean checkSupport(boolean isDebug){
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			if(isDebug)
				showToastMessage("[speech recognition]: not supported " );
			return false;
		}
		if(isDebug)
			showToastMessage("[speech recognition]: supported " );
		return true;
	}

	public void startListening(int NumberOfResults, boolean isDebug) {
		this.isDebug = isDebug;
		// Registered on every call, so the callbacks below reach whichever controller started
		// listening last on the shared recognizer.
		speechRecognizer.setRecognitionListener(this);
		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
		voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Upper bound on how many hypotheses onResults may receive and join.
		voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, NumberOfResults);

		speechRecognizer.startListening(voiceIntent);
		if(isDebug){
			Toast.makeText(activity, "startListening", Toast.LENGTH_SHORT).show();
			Log.d("[speech recognition]", "startListening");
		}
	}

	/**
	 * Only stops the current session; the recognition listener stays registered.
	 */
	public void removeSpeechRecognizerListener(){
		speechRecognizer.stopListening();
	}

	public void destroySpeechController(){
		speechRecognizer.stopListening();
		speechRecognizer.destroy();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ispeech != null)
					ispeech.ReadyForSpeech("ReadyForSpeech");
				if(isDebug)
					showToastMessage("[speech recognition]: onReadyForSpeech");
			}
		});	 
		Log.d("[speech recognition]", "onReadyForSpeech");
	}

	@Override
	public void onBeginningOfSpeech() {	
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ispeech != null)
					ispeech.BeginningOfSpeech("BeginningOfSpeech");
				if(isDebug)
					showToastMessage("[speech recognition]: onBeginningOfSpeech");
			}
		});	 
		Log.d("[speech recognition]", "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(isDebug)
					showToastMessage("[speech recognition]: onBufferReceived");
			}
		});	 
		Log.d("[speech recognition]", "onBufferReceived");
	}

	@Override
	public void onEndOfSpeech() {		
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ispeech != null)
					ispeech.EndOfSpeech("EndOfSpeech");
				if(isDebug)
					showToastMessage("[speech recognition]: onEndOfSpeech");
			}
		});	 
		Log.d("[speech recognition]", "onEndOfSpeech");
	}

	@Override
	public void onError(int error) {		
		// The numeric error code is dropped, and the listener always gets the text Error.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ispeech != null)
					ispeech.Error("Error");	
				if(isDebug)
					showToastMessage("[speech recognition]: onError");
			}
		});	 
		Log.d("[speech recognition]", "onError");
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		// Unlike the relayed callbacks, this one and onPartialResults show their toast directly,
		// without posting to the UI thread.
		if(isDebug)
			showToastMessage("[speech recognition]: onEvent");
		Log.d("[speech recognition]", "onEvent");
	}

	@Override
	public void onPartialResults(Bundle partialResults) {	
		if(isDebug)
			showToastMessage("[speech recognition]: onPartialResults");
		Log.d("[speech recognition]", "onPartialResults");
	}

	@Override
	public void onResults(Bundle results) {
		final ArrayList<String> data = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		// An empty result list sends nothing to the listener.
		if (!data.isEmpty()) {			
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					// join all results into one comma separated string
					String msg = "";
					int size = data.size();
					// Example: the hypotheses hello and yellow become hello,yellow, while the
					// debug toast and the log show only the first one.
					for (int i = 0; i < size; ++i) {
						if(i == 0)
							msg += data.get(i);
						else {
							msg +=",";
							msg += data.get(i);
						}
					}
					if (ispeech != null)
						ispeech.Results(msg);	
					if(isDebug)
						showToastMessage("[speech recognition got text]: " + data.get(0));
				}
			});	 
			Log.d("[speech recognition]", "onResults" + ":" + data.get(0));
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {}
	void showToastMessage(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
