package com.lorvimex.androidplugin.bluetooth;

/**
 * Implemented by the game; BluetoothController calls it on the UI thread as the chat connection
 * changes.
 */
public interface IConnectionCallback {
	void Connected(String message);
	void Connecting(String message);
	void NotConnected(String message);
	/**
	 * Receives "name_mac" of the device just connected.
	 */
	void ConnectToDevice(String device);
	void ConnectionFailed(String message);
	void ConnectionLost(String message);
}
