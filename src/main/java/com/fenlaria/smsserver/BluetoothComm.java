package com.fenlaria.smsserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.fenlaria.smscomm.AckPacket;
import com.fenlaria.smscomm.Packet;

/**
 * State is one of STATE_NONE, STATE_LISTENING or STATE_CONNECTED. Every state change is reported
 * to the connection listener.
 */
public class BluetoothComm {
	
	public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTENING = 1;  // now listening for incoming connections
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device
	
	private int mState = STATE_NONE;
	private BluetoothConnecter mBluetoothConnecter;
	private Transceiver mTransceiver;
	
	private final MainService.OnConnectionChangedListener mConnectionListener;
	private final MainService.OnPacketReceivedListener mPacketListener;

	private static final String TAG = "BluetoothComm";
    private static final boolean D = true;

    
    
	public BluetoothComm(MainService.OnConnectionChangedListener connectionListener,
						 MainService.OnPacketReceivedListener packetListener) {

		mConnectionListener = connectionListener;
        mPacketListener = packetListener;
		
	}
	
	/**
     * Set the current state of the communication object
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // Notify the listener whether we are connected or not
        if (mState == STATE_CONNECTED) {
            mConnectionListener.onConnected();
        } else {
            mConnectionListener.onDisconnected();
        }
    }

    /**
     * Return the current connection state. */
    public int getState() {
        return mState;
    }
    
    /**
     * Returns name of remote device
     */
    public String getRemoteDeviceName() {
    	if (mTransceiver != null && getState() == STATE_CONNECTED)
    		return mTransceiver.getRemoteDeviceName();
    	return null;
    }

    /**
     * Start the comm object.  Start a BluetoothConnecter to begin listening
     * for connections.
     */
    public synchronized void start() {
        if (D) Log.d(TAG, "start");

        // Cancel any existing connection
        if (mTransceiver != null) {
        	mTransceiver.cancel();
        	mTransceiver = null;
        }

        // Start the thread that connects a BT device to listen on a BT server socket
        if (mBluetoothConnecter == null) {
        	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        	if (btAdapter.isEnabled()) {
        		setState(STATE_LISTENING);
        		mBluetoothConnecter = new BluetoothConnecter(new BluetoothConnecter.OnConnectionListener() {
					@Override
					public boolean onComplete(BluetoothSocket socket) {
						// Runs on the connecter thread. Returning false makes the connecter close
						// this socket and keep accepting.
						if (socket != null) {
	            			// connected
							if (getState() != STATE_LISTENING)
								return false;
	            			connected(socket);
	    				} else {
	    					// A null socket means accept failed or the server socket was closed.
	    					closeConnections();  // release resources
	    		    		setState(STATE_NONE);
	    				}
						return true;
					}});
        		mBluetoothConnecter.start();
        	} else {
        		setState(STATE_NONE);
        	}
        }
    }
    
    
    /**
     * Start the Transceiver to perform ongoing connection management.
     * @param socket The BluetoothSocket on which the connection was made
     */
    private synchronized void connected(BluetoothSocket socket) {
        if (D) Log.d(TAG, "connected");
        
        // Cancel any existing connection objects
        closeConnections();

        // Start the thread to manage the connection and perform transmissions
        mTransceiver = new Transceiver(socket, new Transceiver.OnEventListener() {
			@Override
			public void onPacketReceived(Packet packet) {
				// The ack goes out before the packet is handed to the listener.
				sendAck(packet);
				mPacketListener.onPacketReceived(packet);
			}

			@Override
			public void onConnectionLost() {
				connectionLost();
			}
        });
        mTransceiver.start();

        setState(STATE_CONNECTED);

    }
    
    /**
     * Return all connections to a non-connected state
     */
    synchronized void closeConnections() {
        if (mTransceiver != null) {
        	mTransceiver.cancel();
        	mTransceiver = null;
        }

        if (mBluetoothConnecter != null) {
        	mBluetoothConnecter.cancel();
        	mBluetoothConnecter = null;
        }
    }

    /**
     * Write packet
     * @param packet The packet to be sent
     * @return true if packet can be sent
     */
    boolean sendPacket(Packet packet) {
    	// The field is read once so that a concurrent closeConnections cannot null it between the
    	// check and the call.
    	Transceiver transceiver = mTransceiver;
    	if (transceiver != null  &&  getState() == STATE_CONNECTED)
    		return transceiver.sendPacket(packet, null, 0);
    	else
    		return false;
    }
    
    /**
     * Send an ack to the peer
     * @param messageToAck  The packet to acknowledge
     */
    private void sendAck(Packet messageToAck) {
    	Packet packet = new AckPacket(messageToAck.getId(), true);
    	sendPacket(packet);
	}
    
    /**
     * Handle a lost connection.
     */
    private void connectionLost() {
        // Start the server on listening mode
        BluetoothComm.this.start();
    }
}
