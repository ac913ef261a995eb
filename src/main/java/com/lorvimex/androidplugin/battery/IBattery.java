package com.lorvimex.androidplugin.battery;

/**
 * Implemented by the game; receives the charge as a fraction from 0 to 1 on every battery change.
 */
public interface IBattery {
	/**
	 * A batteryLife of 0.5 means the battery is half charged.
	 */
	void BatteryLifeChange(float batteryLife);
}
