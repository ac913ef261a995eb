/*
 * Exposes Bluetooth operations as static entry points for a Unity app and forwards each call to
 * one headless fragment on the Activity's UI thread. Constructing an instance captures the current
 * Unity activity. initBlueTooth must then be posted before any other call, because they all
 * dereference the shared controller. Commands are posted without waiting. Queries wrap the
 * controller call in a FutureTask, post it and block the caller until the UI thread answers. Posts
 * made from one thread run in the order they were made, and a debug flag, on by default, adds a
 * toast to each call.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BlueToothPlugin {
	/**
	 * This is static and shared by every call. It stays null until an instance is constructed, so
	 * any static method called before that throws.
	 */
	private static Activity activity = null;
	private static BluetoothController bluetoothController = null;
	/**
	 * Written by SetDebug on the UI thread and read only inside runnables posted to that same
	 * thread.
	 */
	private static boolean isDebug = true;
	
	public BlueToothPlugin(){
		activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Zero turns the debug toasts off; any other value turns them on and shows a toast with the
	 * value, so 2 shows "enable debug 2".
	 */
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	if(val == 0)
            		isDebug = false;
            	else{
            		isDebug = true;
            		Toast.makeText(activity, "enable debug " + val, Toast.LENGTH_SHORT).show();
            	}
            }
		});
	}
	
	public static void initBlueTooth() {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	// Calling this again builds a new fragment, adds it under the same tag and points
            	// the shared reference at the newest one.
            	bluetoothController = new BluetoothController();
                // commit() is asynchronous: run it now, so onCreate, and with it the adapter lookup,
                // is done before later posted calls.
                activity.getFragmentManager().beginTransaction().add(bluetoothController, "myBlueTooth").commit();
                activity.getFragmentManager().executePendingTransactions();
                
                if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] InitBlueTooth", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	public static void setConnectionCallbackListener(final IConnectionCallback iconnectionCallback) {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.setConnectionCallbackListener(iconnectionCallback);
            	
            	if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] setConnectionCallbackListener", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	public static void setDataCallbackListener(final IDataCallback idataCallback) {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.setDataCallbackListener(idataCallback);
            	
            	if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] setDataCallbackListener", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	public static void ensureDiscoverable() {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
	        	bluetoothController.ensureDiscoverable();
	        
	        	if(isDebug)
	            	Toast.makeText(activity, "[BlueToothPlugin] ensureDiscoverable", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	/**
	 * The caller waits while the query runs on the UI thread. If the caller is the UI thread
	 * itself, runOnUiThread runs the task at once, so get() returns without blocking. An
	 * interruption or an exception inside the task prints a stack trace, and the method returns
	 * false.
	 */
	public static boolean checkBlueTooth(){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] checking BlueTooth...", Toast.LENGTH_SHORT).show();
            }
		});
		
		// Any exception thrown by the controller call, such as one from a controller that was
		// never created, reaches get() wrapped in ExecutionException.
		FutureTask<Boolean> futureQuery = new FutureTask<Boolean>(new Callable<Boolean>() {
		    public Boolean call() throws Exception { return bluetoothController.checkIfEnable(); 
		    }});
		activity.runOnUiThread(futureQuery);
		boolean result = false;
		
		try {
			result = futureQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void notifyUserToEnableBlueTooth(){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.notifyUserToEnableBlueTooth();
            	
            	if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] notifyUserToEnableBlueTooth", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	public static void initServer() {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	// The service is created only on the first call; later calls reuse it.
            	bluetoothController.initServer();
            	// The fragment starts an idle service only when it resumes, so start it here too.
            	bluetoothController.resumeServer();
            	
            	if(isDebug)
                	Toast.makeText(activity, "[BlueToothPlugin] initServer", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	/**
	 * Uses the same blocking pattern as checkBlueTooth. Returns the comma-separated "name_address"
	 * list, or "" if the task fails or is interrupted.
	 */
	public static String getPairedDevices(){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] get Paired Devices", Toast.LENGTH_SHORT).show();
            }
		});
		
		FutureTask<String> futureQuery = new FutureTask<String>(new Callable<String>() {
		    public String call() throws Exception { return bluetoothController.getPairedDevices(); 
		    }});
		activity.runOnUiThread(futureQuery);
		String result = "";
		
		try {
			result = futureQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void connectDevice(final String macAddress, final boolean isSecure) {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
	        	// An empty address skips the connect but still shows the debug toast; a null
	        	// address throws here on the UI thread.
	        	if(!macAddress.equals("")){
	        		bluetoothController.connectDevice(macAddress, isSecure);
	        	}
	        	
	        	if(isDebug)
	        		Toast.makeText(activity, "[BlueToothPlugin] ConnectDevice macAddress: " + macAddress + " isSecure " + isSecure, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void disConnect() {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.disConnect();
            	
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] disConnect ", Toast.LENGTH_SHORT).show();
            }
		});
	}

	/**
	 * When the service is not connected, the controller reports this through the data callback
	 * instead of sending.
	 */
	public static void sendMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.sendMessage(message);
            	
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] sendMessage ", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	public static void stopServer() {
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.stopServer();
            	
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] StopServer ", Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	/**
	 * Blocks until the UI thread reads the local adapter name; returns "" on interruption or
	 * failure.
	 */
	public static String getDeviceName(){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] getDeviceName", Toast.LENGTH_SHORT).show();
            }
		});
		
		FutureTask<String> futureQuery = new FutureTask<String>(new Callable<String>() {
		    public String call() throws Exception { return bluetoothController.getDeviceName(); 
		    }});
		activity.runOnUiThread(futureQuery);
		String result = "";
		
		try {
			result = futureQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same blocking pattern, for the local adapter address; "" on interruption or failure.
	 */
	public static String getDeviceAddress(){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] getDeviceAddress", Toast.LENGTH_SHORT).show();
            }
		});
		
		FutureTask<String> futureQuery = new FutureTask<String>(new Callable<String>() {
		    public String call() throws Exception { return bluetoothController.getDeviceAddress(); 
		    }});
		activity.runOnUiThread(futureQuery);
		String result = "";
		
		try {
			result = futureQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the other entry points this is an instance method, so it needs an object, but it
	 * still uses the shared static controller and activity.
	 */
	public void testConnect(final IBluetooth ibluetooth){
		activity.runOnUiThread(new Runnable() {
            public void run() { 
            	bluetoothController.testConnect(ibluetooth);
            	
            	if(isDebug)
            		Toast.makeText(activity, "[BlueToothPlugin] testConnect ", Toast.LENGTH_SHORT).show();
            }
		});
	}
}
