package com.fenlaria.smsserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.fenlaria.smscomm.SmsComm;

import java.io.IOException;

public class BluetoothConnecter implements Runnable {
	
	public interface OnConnectionListener {
		/**
		 * Will be called when:
		 * 1) a device connects
		 * 2) the listener socket closes
		 * 3) an error is thrown while waiting for connection
		 * 
		 * @param socket  BluetoothSocket when connected; null otherwise
		 * @return true to release listen data structure
		 */
		public boolean onComplete(BluetoothSocket socket);
	}

	private final OnConnectionListener mListener;
	private volatile BluetoothServerSocket mServerSocket;
	private volatile boolean mCancelled;
	
	private static final String SDP_NAME = "FenlariaBTConnect";
	private static final String TAG = "BluetoothConnecter";
	
	public BluetoothConnecter(OnConnectionListener listener) {
		mListener = listener;
	}
	
	/**
	 * Create a thread to listen for connections from a BluetoothDevice.  
	 * A BluetoothSocket will be returned to the OnConnectionListener.
	 * @return this BluetoothConnecter
	 */
	public BluetoothConnecter start() {
		Thread connectionThread = new Thread(this);
		connectionThread.setName(TAG);
		connectionThread.start();	
		return this;
	}
	
	/**
	 * Keeps accepting until the listener returns true. If the listen socket cannot be created, the
	 * listener gets null, unless this was cancelled.
	 */
	public void run() {
		mServerSocket = createListenerSocket();
		// A cancel that came before the socket was assigned closes it here.
		if (mCancelled) {
			cancel();
		}
		if (mServerSocket != null) {
			while (true) {
				BluetoothSocket socket = null;
		        try {
		            // After cancel() closes the server socket, accept throws and socket stays
		            // null.
		            socket = mServerSocket.accept();
		        } catch (IOException e) {
		            // This is normal after cancel() closes the server socket
		        }
		        if (mListener.onComplete(socket)) {
		        	return;
		        }
		        // Rejected sockets are closed. If closing fails, the listener gets the socket
		        // again, its result is ignored and the loop ends.
		        if (socket != null) {
		        	try {
						Log.w(TAG, "Closing unwanted socket!");
						socket.close();
		        	} catch (IOException e) {
						Log.e(TAG, "Couldn't close unwanted socket", e);
						mListener.onComplete(socket);
						return;
					}
		        }
			}
		} else if (!mCancelled) {
			mListener.onComplete(null);
		}
	}
	
	/**
	 * Returns null when the RFCOMM listen fails.
	 */
	private BluetoothServerSocket createListenerSocket() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothServerSocket btServerSock = null;
		try {
			btServerSock =
		    	bluetoothAdapter.listenUsingRfcommWithServiceRecord(
		    								SDP_NAME, SmsComm.SOCKET_UUID);
		} catch (IOException e) {}
		return btServerSock;
	}
		
	/** 
	 * Cancel this operation; BluetoothServerSocket will be closed
	 */
	public synchronized void cancel() {
		mCancelled = true;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {}
			mServerSocket = null;
		}
	}

}
