/*
 * Reads device identifiers for an activity: the Android ID from secure settings, and the telephony
 * device ID, SIM serial and SIM presence from a TelephonyManager fetched lazily. It also builds a
 * UUID from these and fetches the advertising ID. The synchronous getters return their values
 * directly. The advertising ID is fetched on a new background thread and reaches the caller only
 * through the callback listener, which must be set beforehand. The telephony getters call
 * GetTelephonyService themselves, so they do not depend on init having run.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class DeviceInfoController
{
    private Activity activity;
    /**
     * Fetched once on first use and reused by the telephony getters.
     */
    private TelephonyManager tm                         = null;
    private IDeviceInfoCallback ideviceInfoCallback;

    public DeviceInfoController( Activity _activity )
    {
        activity = _activity;
    }

    public void init()
    {
        GetTelephonyService();
    }

    public void setDeviceInfoCallbackListener( IDeviceInfoCallback _ideviceInfoCallback )
    {
        ideviceInfoCallback = _ideviceInfoCallback;
    }

    private void GetTelephonyService()
    {
        if(tm == null)
        {
            tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE );
        }
    }

    public String getAndroidId()
    {
        String androidId = Settings.Secure.getString( activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID );

        Log.d( "DeviceInfoController"," android_id " + androidId );

        return androidId;
    }

    public boolean checkSim()
    {
        GetTelephonyService();
        // Any state other than absent counts as present, so unknown or locked states also return
        // true.
        boolean connected = tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        Log.d( "DeviceInfoController"," tm.getSimState() " + tm.getSimState() );

        return connected;
    }

    public String getTelephonyDeviceId()
    {
        GetTelephonyService();
        Log.d( "DeviceInfoController"," tm.getDeviceId() " + tm.getDeviceId() );

        // Concatenating with "" turns a null ID into the text "null" instead of returning null.
        return "" + tm.getDeviceId();
    }

    public String getTelephonySimSerialNumber()
    {
        GetTelephonyService();
        Log.d( "DeviceInfoController"," tm.getSimSerialNumber() " + tm.getSimSerialNumber() );

        return "" + tm.getSimSerialNumber();
    }

    public String generateUniqueId()
    {
        // Fetches the service anew instead of going through GetTelephonyService, replacing any
        // cached instance.
        tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE );

        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        // Each part goes through "" + so that a null value is hashed as the text "null" rather
        // than throwing.
        final String androidId = "" + getAndroidId();

        // The Android ID's hash, sign-extended from int, fills the high 64 bits. For the low 64
        // bits, the device ID's hash is shifted into the upper half and the serial's hash is ORed
        // in, also sign-extended. With hashes 1 and 2 this gives 0x0000000100000002, but a serial
        // hash of -1 makes all 64 bits ones whatever the device hash is.
        UUID deviceUuid = new UUID( androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode() );
        String uniqueId = deviceUuid.toString();

        Log.d( "DeviceInfoController", "uniqueId " + uniqueId );

        return uniqueId;
    }

    /**
     * Runs on the worker thread, so the listener is called on that thread and not the UI thread.
     * Each caught failure reports the exception's simple class name to GetAdvertisingIdFail.
     */
    private void extractAdvertisingId()
    {
        // Stays null on any caught failure, which has been reported already, so nothing more is
        // told.
        AdvertisingIdClient.Info idInfo = null;

        Context appContext = activity.getBaseContext();
        try
        {
            // A blocking call; the library throws IllegalStateException when it is made on the
            // main thread, and the first catch below reports that case.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo( appContext );
        }
        catch ( IllegalStateException e)
        {
            if( ideviceInfoCallback != null )
            {
                ideviceInfoCallback.GetAdvertisingIdFail("IllegalStateException");
            }
            e.printStackTrace();
            Log.d( "DeviceInfoController", "Advertising IllegalStateException " );
        }
        catch (GooglePlayServicesRepairableException e)
        {
            if( ideviceInfoCallback != null )
            {
                ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesRepairableException");
            }
            e.printStackTrace();
            Log.d( "DeviceInfoController", "Advertising GooglePlayServicesRepairableException " );
        }
        catch (IOException e)
        {
            if( ideviceInfoCallback != null )
            {
                ideviceInfoCallback.GetAdvertisingIdFail( "IOException");
            }
            e.printStackTrace();
            Log.d( "DeviceInfoController", "Advertising IOException " );
        }
        catch (GooglePlayServicesNotAvailableException e)
        {
            if( ideviceInfoCallback != null ) ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesNotAvailableException");
            Log.d( "DeviceInfoController", "Advertising GooglePlayServicesNotAvailableException " );
            e.printStackTrace();
        }

        if (idInfo == null)
            return;
        try
        {
            String adsId = idInfo.getId();
            if(ideviceInfoCallback != null ) ideviceInfoCallback.GetAdvertisingIdComplete( adsId );
            Log.d( "DeviceInfoController","Advertising id " + adsId );
        }
        catch ( NullPointerException e )
        {
            if( ideviceInfoCallback != null )
            {
                ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");
            }
            e.printStackTrace();
            Log.d( "DeviceInfoController", "Advertising NullPointerException " );
        }
    }

    public void getAdvertisingId()
    {
        // Each call starts its own thread, so concurrent calls each report separately to the same
        // listener.
        AdvertisingIdLooperThread advertisingIdLooperThread = new AdvertisingIdLooperThread();
        advertisingIdLooperThread.start();
    }

    class AdvertisingIdLooperThread extends Thread
    {
        @Override
        public void run()
        {
            // Gives the worker thread a Looper before the advertising ID call. loop is never
            // entered, and quit releases the looper once extraction returns, after which the
            // thread ends.
            Looper.prepare();
            extractAdvertisingId();
            Looper.myLooper().quit();
        }
    }
}
