/*
 * Drives the Bluetooth plugin through Robolectric's Bluetooth shadows and checks what the game
 * would be told. Before each test the shadow adapter is switched on, the plugin is built and
 * initialised, and one Recorder is handed to it as both connection and data listener. Tests then
 * call the plugin's static methods, reach into the controller fragment and its chat service by
 * field to get at shadow sockets, and check the "Method:text" strings the Recorder collected.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lorvimex.androidplugin.bluetooth.BlueToothPlugin;
import com.lorvimex.androidplugin.bluetooth.BluetoothChatService;
import com.lorvimex.androidplugin.bluetooth.BluetoothController;
import com.lorvimex.androidplugin.bluetooth.IBluetooth;
import com.lorvimex.androidplugin.bluetooth.IConnectionCallback;
import com.lorvimex.androidplugin.bluetooth.IDataCallback;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BluetoothTest extends PluginTestCase {
	private BluetoothAdapter adapter;
	/**
	 * Each test gets its own Recorder, because JUnit builds a new test instance for every test
	 * method.
	 */
	private final Recorder heard = new Recorder();

	/** What the game's callbacks are told, as "Method:text". */
	static class Recorder implements IConnectionCallback, IDataCallback, IBluetooth {
		/**
		 * Events are kept in arrival order. add and has both lock the Recorder, so callbacks made
		 * from the chat service's threads and checks made from the test thread see one consistent
		 * list.
		 */
		final List<String> events = new ArrayList<String>();
		synchronized void add(String event) { events.add(event); }
		synchronized boolean has(String event) { return events.contains(event); }
		public void Connected(String m) { add("Connected:" + m); }
		public void Connecting(String m) { add("Connecting:" + m); }
		public void NotConnected(String m) { add("NotConnected:" + m); }
		public void ConnectToDevice(String m) { add("ConnectToDevice:" + m); }
		public void ConnectionFailed(String m) { add("ConnectionFailed:" + m); }
		public void ConnectionLost(String m) { add("ConnectionLost:" + m); }
		public void LogMessage(String m) { add("LogMessage:" + m); }
		public void SentData(String m) { add("SentData:" + m); }
		public void RecievedData(String m) { add("RecievedData:" + m); }
		public void onConnect(String m) { add("onConnect:" + m); }
	}

	@Before
	public void initBlueTooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Every test starts with the adapter on. adapterFacts turns it off later to show that
		// checkBlueTooth follows it.
		shadowOf(adapter).setEnabled(true);
		new BlueToothPlugin();
		BlueToothPlugin.initBlueTooth();
		idle();
		BlueToothPlugin.setConnectionCallbackListener(heard);
		BlueToothPlugin.setDataCallbackListener(heard);
	}

	/**
	 * Looks up the fragment that initBlueTooth attached under the "myBlueTooth" tag.
	 * findFragmentByTag gives null if no fragment with that tag was added.
	 */
	private BluetoothController controller() {
		return (BluetoothController) activity.getFragmentManager().findFragmentByTag("myBlueTooth");
	}

	/**
	 * Naming the shadow device makes the plugin's "name_address" strings predictable, for example
	 * "Pad_00:11:22:33:44:66".
	 */
	private BluetoothDevice device(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void adapterFacts() {
		adapter.setName("Table");
		shadowOf(adapter).setAddress("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				device("Pad", "00:11:22:33:44:66"), device("Car", "66:77:88:99:AA:BB"))));
		BlueToothPlugin.initBlueTooth(); // a game asks in the same frame, with no idle between
		// The bonded set has no fixed order, so the comma-joined answer is split and compared as a
		// set rather than as one string.
		assertEquals(new HashSet<String>(Arrays.asList("Pad_00:11:22:33:44:66", "Car_66:77:88:99:AA:BB")),
				new HashSet<String>(Arrays.asList(BlueToothPlugin.getPairedDevices().split(","))));
		assertTrue(BlueToothPlugin.checkBlueTooth());
		assertEquals("Table", BlueToothPlugin.getDeviceName());
		assertEquals("00:11:22:33:44:55", BlueToothPlugin.getDeviceAddress());
		shadowOf(adapter).setEnabled(false);
		assertFalse(BlueToothPlugin.checkBlueTooth());
	}

	@Test
	public void enableAndDiscoverableRequests() throws Exception {
		BlueToothPlugin.notifyUserToEnableBlueTooth();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		controller().onActivityResult(3, Activity.RESULT_OK, null);
		// An OK answer to request code 3 is expected to create the chat service, so the private
		// field must be set afterwards.
		assertNotNull(field(controller(), "mChatService"));

		// The scan mode is connectable but not discoverable, so ensureDiscoverable has something
		// to ask for.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		BlueToothPlugin.ensureDiscoverable();
		Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// Android reports the discoverable answer as the granted duration in seconds. 300 matches
		// the requested duration and is logged as enabled, while 120 below is logged as not
		// enabled and finishes the activity.
		controller().onActivityResult(4, 300, null);
		assertTrue(heard.has("LogMessage:Bluetooth discoverable was enabled."));
		assertFalse(activity.isFinishing());

		controller().onActivityResult(4, 120, null);
		assertTrue(heard.has("LogMessage:Bluetooth discoverable was not enabled."));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusingToEnableFinishesTheGame() {
		// Refusing the enable request both logs the refusal and closes the game's activity.
		controller().onActivityResult(3, Activity.RESULT_CANCELED, null);
		assertTrue(heard.has("LogMessage:Bluetooth was not enabled."));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void chatOverAnIncomingConnection() throws Exception {
		BlueToothPlugin.initServer();
		// Sending before any peer is connected only produces a log message.
		BlueToothPlugin.sendMessage("too early");
		assertTrue(heard.has("LogMessage:You are not connected to a device"));

		Object service = field(controller(), "mChatService");
		// Reaches the server socket held by the secure accept thread, so the shadow can simulate a
		// peer connecting to it.
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(service, "mSecureAcceptThread"), "mmServerSocket");
		// The returned socket is the one the accept thread receives. Its shadow streams are the
		// test's end of the link.
		BluetoothSocket socket = shadowOf(server).deviceConnected(device("Peer", "AA:BB:CC:DD:EE:FF"));
		waitFor(() -> heard.has("Connected:connected"));
		assertTrue(heard.has("ConnectToDevice:Peer_AA:BB:CC:DD:EE:FF"));

		BlueToothPlugin.sendMessage("hello");
		idle();
		assertTrue(heard.has("SentData:hello"));
		// The sink yields the bytes the plugin wrote to the socket. Reading 5 bytes into a 5-byte
		// buffer recovers "hello".
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[5];
		assertEquals(5, sent.read(bytes));
		assertEquals("hello", new String(bytes));

		// Bytes written to the feeder become the plugin's input, and "hi there" is expected back
		// as a single RecievedData event.
		OutputStream peer = shadowOf(socket).getInputStreamFeeder();
		peer.write("hi there".getBytes());
		peer.flush();
		waitFor(() -> heard.has("RecievedData:hi there"));

		// Closing the feeder ends the plugin's read, which it reports as a lost connection.
		peer.close();
		waitFor(() -> heard.has("ConnectionLost:connection lost"));
		BlueToothPlugin.stopServer();
		idle();
		// After stopServer and idle, the service's getState is back at 0.
		assertEquals(0, ((BluetoothChatService) service).getState());
	}

	@Test
	public void failedOutgoingConnection() throws Exception {
		BlueToothPlugin.initServer();
		BluetoothDevice peer = device("Peer", "AA:BB:CC:DD:EE:01");
		BluetoothSocket refused = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The refused socket is set up for the same address that connectDevice dials next. The
		// expected outcome is a Connecting event followed by ConnectionFailed.
		shadowOf(refused).setConnectException(new IOException("refused"));
		refused.close();
		BlueToothPlugin.connectDevice("AA:BB:CC:DD:EE:01", true);
		waitFor(() -> heard.has("ConnectionFailed:connection failed"));
		assertTrue(heard.has("Connecting:connecting"));
	}

	@Test
	public void testConnectReachesTheGame() {
		// testConnect calls back to the listener it is given directly, through onConnect.
		new BlueToothPlugin().testConnect(heard);
		assertTrue(heard.has("onConnect:aguy agoy"));
	}
}
