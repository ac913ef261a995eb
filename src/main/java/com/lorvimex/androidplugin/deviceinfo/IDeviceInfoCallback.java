package com.lorvimex.androidplugin.deviceinfo;

/**
 * Implemented by the game; called from a background thread with the advertising id or the reason
 * it could not be read.
 */
public interface IDeviceInfoCallback
{
    void GetAdvertisingIdComplete(String advertisingId);
    void GetAdvertisingIdFail(String reason);
}
