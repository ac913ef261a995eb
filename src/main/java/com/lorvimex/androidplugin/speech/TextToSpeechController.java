/*
 * Drives the platform text-to-speech engine in US English. The engine starts asynchronously in the
 * constructor, and speakOut records the text and speaks it. Once initialization succeeds with a
 * supported language, onInit speaks the last recorded text, so a request made before the engine
 * was ready is replayed.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class TextToSpeechController implements TextToSpeech.OnInitListener{
	private TextToSpeech tts;
	private Activity activity;
	private String whatToSay;

	public TextToSpeechController(Activity activity){
		this.activity = activity;
		tts = new TextToSpeech(this.activity, this);    
	}

	@Override
	public void onInit(int status){
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				showToastMessage("[TextToSpeech]: This Language is not supported");
				Log.e("TTS", "This Language is not supported");

			} else {
				speakOut(whatToSay);
			}
		} else {
			showToastMessage("[TextToSpeech]: This Language is not supported");
			Log.e("TTS", "Initilization Failed!");
		}
	}

	public void speakOut(String whatToSay) {
		this.whatToSay = whatToSay;
		// QUEUE_FLUSH drops whatever is playing or queued, so each call replaces the previous
		// utterance.
		tts.speak(whatToSay, TextToSpeech.QUEUE_FLUSH, null);
	}

	public void Shutdown(){
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	void showToastMessage(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
