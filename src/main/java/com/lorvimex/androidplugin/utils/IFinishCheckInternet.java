package com.lorvimex.androidplugin.utils;

/**
 * Told on the UI thread whether CheckInternetConnectionTask reached its URL.
 */
public interface IFinishCheckInternet
{
	void checkInternetComplete(boolean result);
}
