package com.lorvimex.androidplugin.bluetooth;

/**
 * Implemented by the game; receives the chat text sent and received, and status messages.
 */
public interface IDataCallback {
	void LogMessage(String message);
	void SentData(String message);
	void RecievedData(String message);
}
