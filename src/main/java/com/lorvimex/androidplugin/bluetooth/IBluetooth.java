package com.lorvimex.androidplugin.bluetooth;

/**
 * Implemented by the game; used by testConnect to check the callback path.
 */
public interface IBluetooth {
	void onConnect(String message);
}
