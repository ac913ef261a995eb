package com.lorvimex.androidplugin.speech;

/**
 * Callbacks arrive on the activity's UI thread, each with a fixed event name as its message.
 */
public interface ISpeech {
	// Used to signal the the recognizer is ready for the user to start
	// speaking.
	public void ReadyForSpeech(final String message);

	// The user has started to speak.
	public void BeginningOfSpeech(final String message);

	// The user has finished speaking.
	public void EndOfSpeech(final String message);

	// A network or recognition error occurred.
	public void Error(final String message);

	// Called when recognition results are available.
	public void Results(final String message);

}
