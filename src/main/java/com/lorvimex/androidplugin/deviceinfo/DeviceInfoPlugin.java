/*
 * Exposes DeviceInfoController to Unity callers through static methods that share one activity,
 * one controller and one debug flag. Constructing an instance captures UnityPlayer's current
 * activity, and init must then create the controller before any other call. Every static method
 * hops to the UI thread with runOnUiThread. The getters wrap the controller call in a FutureTask
 * posted to the UI thread and block the caller on get, returning "" or false when the task throws
 * or the wait is interrupted. getAdvertisingId returns nothing and answers only through the
 * callback listener.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class DeviceInfoPlugin
{
    private static Activity activity;
    private static DeviceInfoController deviceInfoController;
    /**
     * Starts true, so init and later calls show toasts until SetDebug(0) has run.
     */
    private static boolean isDebug                      = true;

    /**
     * Every static method dereferences activity, which stays null until an instance has been
     * constructed.
     */
    public DeviceInfoPlugin()
    {
        activity = UnityPlayer.currentActivity;
    }

    //==============================================================================================
    // Debug
    //==============================================================================================
    public static void SetDebug( final int val )
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // 0 turns debug off quietly; any other value turns it on and shows the value in a
                // toast.
                if( val == 0 )
                {
                    isDebug = false;
                }
                else
                {
                    isDebug = true;
                    Toast.makeText(activity, "[DeviceInfoPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //==============================================================================================
    // init
    //==============================================================================================
    public static void init()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Replaces any previous controller along with its callback listener, so
                // setDeviceInfoCallbackListener must come after init.
                deviceInfoController = new DeviceInfoController( activity );
                deviceInfoController.init();

                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] init", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setDeviceInfoCallbackListener( final IDeviceInfoCallback ideviceInfoCallback )
    {
        // Runs after an earlier init on the UI thread's queue, so the controller exists by the
        // time the listener is set.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                deviceInfoController.setDeviceInfoCallbackListener( ideviceInfoCallback );

                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] setDeviceInfoCallbackListener", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getAndroidId()
    {
        // The toast is posted before the task, so it is queued ahead of the lookup.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] getting Android id...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> getAndroidIdTask = new FutureTask<String>( new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return deviceInfoController.getAndroidId();
            }
        });

        // When the caller is already on the UI thread, runOnUiThread runs the task immediately, so
        // get below returns at once instead of waiting on a queue the caller itself is blocking.
        activity.runOnUiThread(getAndroidIdTask);

        try
        {
            // Blocks the calling thread until the UI thread has run the task. An exception from
            // the controller, such as a null controller before init, surfaces as
            // ExecutionException and leads to "" below.
            return getAndroidIdTask.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static String getTelephonyDeviceId()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] getting Telephony Device id...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> getTelephonyDeviceIdTask = new FutureTask<String>( new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return deviceInfoController.getTelephonyDeviceId();
            }
        });

        // Posted after its own toast, like the other getters, and then awaited by get below.
        activity.runOnUiThread(getTelephonyDeviceIdTask);

        try
        {
            return getTelephonyDeviceIdTask.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        // Returned both for an interrupted wait and for a failed lookup.
        return "";
    }

    public static String getTelephonySimSerialNumber()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] getting Telephony Sim Serial Number...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> getTelephonySimSerialNumberTask = new FutureTask<String>( new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return deviceInfoController.getTelephonySimSerialNumber();
            }
        });

        activity.runOnUiThread(getTelephonySimSerialNumberTask);

        try
        {
            return getTelephonySimSerialNumberTask.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static void getAdvertisingId()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Only starts the worker thread and returns; the ID arrives later, on that thread,
                // through the listener set with setDeviceInfoCallbackListener.
                deviceInfoController.getAdvertisingId();
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] getting Advertising Id...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String generateUniqueId()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] generating Unique Id...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> generateUniqueIdTask = new FutureTask<String>( new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return deviceInfoController.generateUniqueId();
            }
        });

        activity.runOnUiThread(generateUniqueIdTask);

        try
        {
            // The controller builds the UUID on the UI thread, so its telephony and settings reads
            // are done there as well.
            return generateUniqueIdTask.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean checkSim()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(isDebug) Toast.makeText(activity, "[DeviceInfoPlugin] checking Sim if present...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<Boolean> checkSimTask = new FutureTask<Boolean>( new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception
            {
                return deviceInfoController.checkSim();
            }
        });

        activity.runOnUiThread(checkSimTask);

        try
        {
            // Unboxes the task's Boolean. The fallback false below equals the result for an absent
            // SIM, so a failed check and a missing SIM return alike.
            return checkSimTask.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return false;
    }

}
