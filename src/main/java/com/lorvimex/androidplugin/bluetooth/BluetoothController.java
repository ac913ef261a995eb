/*
 * A headless fragment that owns the Bluetooth adapter and a chat service and turns service events
 * into listener callbacks. It looks up the adapter on creation. initServer lazily builds the
 * service with a Handler bound to the thread that created the fragment, and the service is started
 * whenever it is idle on resume or on request. Outgoing text is written through the service only
 * while connected. State changes, bytes read and written, device info, failures and losses come
 * back as Handler messages and go to the optional connection and data listeners. Enable and
 * discoverable prompts are started from the fragment so their results return to onActivityResult.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothController extends Fragment {

    private static final String TAG = "BluetoothChatFragment";

    /**
     * Set only by the device-info message and passed to the connection callback joined as
     * "name_address".
     */
    private String mConnectedDeviceName = null;
    private String mConnectedDeviceAddress = null;
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    /**
     * Created together with the service in initServer and cleared after each write.
     */
    private StringBuffer mOutStringBuffer;
	
    private IConnectionCallback iconnectionCallback = null;
    private IDataCallback iDataCallback = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null on a device with no Bluetooth adapter, and then the host activity is
        // finished.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Activity activity = getActivity();
        if (mBluetoothAdapter == null) {
            activity.finish();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // State codes, as the handler reads them, are 0 idle, 1 listening, 2 connecting and 3
        // connected. Only an idle service is restarted, so a listening or connected one is left
        // alone.
        if (mChatService != null) {
            // restart the service when it is idle
            if (mChatService.getState() == 0) {
              mChatService.start();
            }
        }
    }
    
    public void setDataCallbackListener(IDataCallback mDataCallback){
    	this.iDataCallback = mDataCallback;
    }
    
    public void setConnectionCallbackListener(IConnectionCallback mConnectionCallback){
    	this.iconnectionCallback = mConnectionCallback;
    }
    
    /**
     * initServer must have run first, because the state check dereferences the service. Empty
     * messages are dropped without notice, and text is encoded with the platform default charset.
     */
    public void sendMessage(String message) {
        // 3 = connected
        if (mChatService.getState() != 3) {
        	if (null != iDataCallback)
        		iDataCallback.LogMessage("You are not connected to a device");
            return;
        }
        if (message.length() > 0) {
            byte[] send = message.getBytes();
            mChatService.write(send);
            mOutStringBuffer.setLength(0);
        }
    }
     
    /**
     * Each of the three adapter getters fetches the default adapter if none is held yet and then
     * reads it, so a device without an adapter throws here. The plugin's blocking queries then
     * return their default value.
     */
    public boolean checkIfEnable(){
    	if (mBluetoothAdapter == null) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	}
    	
    	return mBluetoothAdapter.isEnabled();
    }
    
    public String getDeviceName(){
    	if(mBluetoothAdapter == null) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	}
    	
    	return mBluetoothAdapter.getName();
    }
    
    public String getDeviceAddress(){
    	if(mBluetoothAdapter == null) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	}
    	
    	return mBluetoothAdapter.getAddress();
    }
    
    public void notifyUserToEnableBlueTooth(){
    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Starting the prompt from this fragment routes its result to this fragment's
		// onActivityResult under request code 3.
		safedkStartActivityForResult(this, enableIntent, REQUEST_ENABLE_BT);
    }
    
    /**
     * A second call keeps the existing service and buffer. The service is created but not started;
     * resumeServer or onResume starts it.
     */
    public void initServer() {
      Log.d(TAG, "initServer()");
      if (mChatService == null) {
    	  mChatService = new BluetoothChatService(getActivity(), mHandler);
    	  mOutStringBuffer = new StringBuffer("");
      }
    }
    
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_DISCOVERABLE_ENABLE_BT = 4;
    
    /**
     * The prompt appears only when the device is not already connectable and discoverable. It asks
     * for 300 seconds, and its result returns under request code 4.
     */
    public void ensureDiscoverable() {
    	if (mBluetoothAdapter.getScanMode() !=
    			BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
    		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    		safedkStartActivityForResult(this, discoverableIntent, REQUEST_DISCOVERABLE_ENABLE_BT);
    	}
    }
    
    /**
     * Builds comma-joined "name_address" entries: two bonded devices named Pad and Watch give
     * "Pad_<address>,Watch_<address>", and no bonded devices give "". An entry always contains the
     * underscore, so the string is empty only before the first entry, which is what picks the
     * separator.
     */
    public String getPairedDevices(){
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    	
    	String listOfPairedDevices = "";
    	List<BluetoothDevice> listOfDevice = new ArrayList<BluetoothDevice>();
    	if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
            	listOfDevice.add(device);
            	
            	if(listOfPairedDevices.equalsIgnoreCase(""))
            		listOfPairedDevices += device.getName() + "_" + device.getAddress();
            	else
            		listOfPairedDevices += "," + device.getName() + "_" + device.getAddress();
            }
    	}
    	
    	Log.d(TAG, "listOfPairedDevices: " + listOfPairedDevices);
    	
    	return listOfPairedDevices;
    }

	public void connectDevice(String macAddress, boolean secure) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. The next line
        // also needs initServer to have created the service.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
        mChatService.connect(device, secure);
    }
	
	public void disConnect() {
		if (mChatService != null)
			mChatService.disConnect();
	}
	
	public void stopServer(){
		if(mChatService != null)
			mChatService.stop();
	}
	
	/**
	 * Uses the same idle-only restart as onResume, so the plugin can start the service without
	 * waiting for a resume.
	 */
	public void resumeServer(){
	    if (mChatService != null) {
	        if (mChatService.getState() == 0) {
	          mChatService.start();
	        }
	    }
	}
    
	public void testConnect(IBluetooth ibluetooth) {
		ibluetooth.onConnect("aguy agoy");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cases match the request codes passed when starting the enable and discoverable
        // prompts.
        switch (requestCode) {
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a chat session  
	            	  initServer();
	            } else {
	                // A refusal is logged and reported to the data listener, and then the host
	                // activity is finished.
	                Log.d(TAG, "BT not enabled");
	                if (null != iDataCallback)
	                	iDataCallback.LogMessage("Bluetooth was not enabled.");
	                getActivity().finish();
	            }
	            break;
	            
	        case REQUEST_DISCOVERABLE_ENABLE_BT:
	            // Make sure the request was successful
	            if (null != iDataCallback)
	            	iDataCallback.LogMessage("Bluetooth discoverable result code " + resultCode);
	            
	            // On success the discoverable prompt returns the granted duration as its result
	            // code, so 300 matches the duration asked for in ensureDiscoverable. A refusal
	            // gives another code and finishes the host activity.
	            if (resultCode == 300) {
	            	initServer();
	                if (null != iDataCallback)
	                	iDataCallback.LogMessage("Bluetooth discoverable was enabled.");
	            } else {
	                if (null != iDataCallback)
	                	iDataCallback.LogMessage("Bluetooth discoverable was not enabled.");
	                getActivity().finish();
	            }
	            break;
        }
    }

	/**
	 * A null intent is ignored. Otherwise the call is logged and the request is started on the
	 * given fragment, so the result returns to that fragment.
	 */
	public static void safedkStartActivityForResult(BluetoothController controller, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lorvimex/androidplugin/bluetooth/BluetoothController;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		controller.startActivityForResult(intent, requestCode);
	}
	
	// Status display is not used.
	private void setStatus(String status) {
	}
    
	
    /**
     * The Handler is created with the fragment and so handles messages on the creating thread's
     * looper, which is the UI thread when the plugin builds the fragment. The listener callbacks
     * therefore run on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Activity activity = getActivity();
            // msg.what codes: 1 state change with the new state in arg1, 2 data read, 3 data
            // written, 4 device info, 6 connection failed, 7 connection lost. Any other code is
            // ignored.
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case 3: // connected
                        	if (null != iconnectionCallback)
                        		iconnectionCallback.Connected("connected");
                            setStatus("Connected");
                            
                            break;
                        case 2: // connecting
                        	if (null != iconnectionCallback)
                        		iconnectionCallback.Connecting("connecting");
                            setStatus("Connecting..");
                            break;
                        case 1: // listening
                        // Listening and idle both count as not connected for the listener.
                        case 0: // idle
                        	if (null != iconnectionCallback)
                           	 iconnectionCallback.NotConnected("not connected");
                            setStatus("Not Connected");
                            break;
                    }
                    break;
                    
                case 3: // data written
                	 byte[] writeBuf = (byte[]) msg.obj;
                	 // The whole written array is decoded with the default charset.
                	 String writeMessage = new String(writeBuf);
                	 if (null != iDataCallback)
                		 iDataCallback.SentData(writeMessage);
                	 
                	 break;
                	 
                case 2: // data read
                	byte[] readBuf = (byte[]) msg.obj;
                	// Only the first arg1 bytes hold data: arg1 5 decodes 5 bytes from a larger
                	// buffer.
                	String readMessage = new String(readBuf, 0, msg.arg1);
                	if (null != iDataCallback)
                		iDataCallback.RecievedData(readMessage);
                	
                	break;
                case 4: // connected device info
                    // The keys must match the ones the service puts in the bundle; a missing key
                    // gives null, which shows up as "null" in the joined string.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    mConnectedDeviceAddress = msg.getData().getString("device_mac_address");
                    if (null != iconnectionCallback)
                    	iconnectionCallback.ConnectToDevice(mConnectedDeviceName + "_" + mConnectedDeviceAddress);
                    
                    break;
                case 6: // connection failed
                	// Failure and loss are reported only while the fragment is still attached to
                	// an activity.
                	if (null != activity && null != iconnectionCallback) {
                		iconnectionCallback.ConnectionFailed("connection failed");
                    }

                    break;
                case 7: // connection lost
                	if (null != activity && null != iconnectionCallback) {
                		iconnectionCallback.ConnectionLost("connection lost");
                    }

                    break;
            }
        }
    };
}
