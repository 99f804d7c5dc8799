package datamaster.co.uk.easybook;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Logs paired devices and logs devices found during discovery. It then opens an RFCOMM connection
 * on a background thread to one paired device.
 */
public class ClsBluetooth
{
	APPEasybook Mi;
	BluetoothAdapter mBluetoothAdapter;
	ConnectThread MyConnection;
	BluetoothDevice MyBTdevice;

	private class ConnectThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private final String MY_UUIDStr = "52dc21af-4f35-431c-b6f3-62a7f5d101ca";

		public ConnectThread(BluetoothDevice device)
		{
			// Use a temporary object that is later assigned to mmSocket
			// because mmSocket is final.
			BluetoothSocket tmp = null;
			mmDevice = device;

			UUID MY_UUID = UUID.fromString(MY_UUIDStr);

			Log.e("EASYBOOK", "BT:Connecting To " + device.getName());

			try
			{
				// Get a BluetoothSocket to connect with the given BluetoothDevice.
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e)
			{
				Log.e("EASYBOOK", "BT:Socket's create() method failed", e);
			}

			Log.e("EASYBOOK", "BT:SocketRet");

			mmSocket = tmp;
		}

		public void run()
		{
			Log.e("EASYBOOK", "BT:Run");

			// Cancel any ongoing discovery before connecting.
			mBluetoothAdapter.cancelDiscovery();

			try
			{
				Log.e("EASYBOOK", "BT:Tryign To Connect");
				// Connect to the remote device through the socket. This call blocks
				// until it succeeds or throws an exception.
				mmSocket.connect();
			} catch (IOException connectException)
			{
				// Unable to connect; close the socket and return.
				try
				{
					Log.e("EASYBOOK", "BT:Close");
					mmSocket.close();
				} catch (IOException closeException)
				{
					Log.e("EASYBOOK", "BT:Could not close the client socket", closeException);
				}
				return;
			}

			Log.e("EASYBOOK", "BT:Manage Con");
		}

		// Closes the client socket and causes the thread to finish.
		public void cancel()
		{
			try
			{
				mmSocket.close();
			} catch (IOException e)
			{
				Log.e("EASYBOOK", "BT:Could not close the client socket", e);
			}
		}
	}


	/**
	 * Only valid after OpenBlue has registered mReceiver. On an early return from OpenBlue,
	 * unregisterReceiver throws IllegalArgumentException.
	 */
	public void CloseBlue()
	{
		Mi.unregisterReceiver(mReceiver);
		// With the adapter cleared, StartDiscovery returns false and StopDiscovery does nothing.
		mBluetoothAdapter = null;
	}

	// Create a BroadcastReceiver for ACTION_FOUND.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("EASYBOOK", "BT: FOUND " + device.getName() + " : " + device.getAddress());
			}
		}

	};

	/**
	 * Returns before registering the receiver when there is no adapter or it is disabled. In that
	 * case no connection thread is started.
	 */
	public void OpenBlue(APPEasybook context)
	{

		Mi = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e("EASYBOOK", "BT: NO BLUETOOTH");
			return;
		}

		// Check To See If It Is Enabled
		if (!mBluetoothAdapter.isEnabled())
		{
			Log.e("EASYBOOK", "BT: BLUETOOTH DISABLED");
			return;
		}

	  	Log.e("EASYBOOK", "BT: BLUETOOTH OK");

		Log.e("EASYBOOK", "BT: BLUETOOTH LIST");
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		// Loop through paired devices
		if (pairedDevices.size() > 0)
		{
			// Each pass overwrites MyBTdevice, so the device connected is the last one in the
			// set's iteration order. That order is not defined by Set.
			for (BluetoothDevice device : pairedDevices)
			{
				Log.e("EASYBOOK", "BT: DEV " + device.getName() + " : " + device.getAddress());
				MyBTdevice = device;
			}
		}


		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		Mi.registerReceiver(mReceiver, filter);

		// Only connect when a paired device was found
		if (MyBTdevice != null)
		{
			MyConnection = new ConnectThread(MyBTdevice);
			MyConnection.start();
		}
	}


	/**
	 * True only means discovery was requested. Results arrive asynchronously through mReceiver as
	 * ACTION_FOUND broadcasts.
	 */
	public boolean StartDiscovery()
	{
		if (mBluetoothAdapter == null) return false;
		if (!mBluetoothAdapter.isEnabled()) return false;
		Log.e("EASYBOOK","BT: StartDiscovery");
		mBluetoothAdapter.startDiscovery();
		return true;
	}

	public void StopDiscovery()
	{
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
	}
	
}
