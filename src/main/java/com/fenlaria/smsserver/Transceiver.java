package com.fenlaria.smsserver;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.fenlaria.smscomm.Packet;
import com.fenlaria.smscomm.SmsComm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class sends outbound Packets over Bluetooth and receive responses,
 * or inbound Packets.
 * 
 * It arranges to process messages received over Bluetooth from the remote
 * peer. Responses are appended to a queue upon reception from the remote 
 * peer; the queue can be polled by a thread that is sending an outbound
 * message. Messages that are not responses are passed to the listener.
 * 
 * Outbound messages are queued to the message writer executor. This makes
 * them FIFO.
 *
 */
public class Transceiver implements Runnable {
	
	public static final String TAG = "Transceiver";
    
	public interface OnEventListener {
		public abstract void onPacketReceived(Packet packet);
		public abstract void onConnectionLost();
	}

	private final BluetoothSocket mSocket;
	private final InputStream mInStream;
    private final OutputStream mOutStream;

    private final OnEventListener mListener;
    private final ExecutorService mExecutor;
    private final Deque<Packet> mResponseQueue;
    /**
     * Assigned on the executor thread just before the write; incoming responses are kept only if
     * their id matches it.
     */
    private volatile Packet mLastSentMessage;
    
    /**
     * Constructor
     * 
     * @param socket
     * @param listener
     */
    public Transceiver(BluetoothSocket socket, 
    		Transceiver.OnEventListener listener) {
    	
        mSocket = socket;
        mListener = listener;
        InputStream tmpIn = null; 
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            // On failure the streams stay null.
            Log.e(TAG, "temp sockets not created", e);
        }

        mInStream = tmpIn;
        mOutStream = tmpOut;
        mResponseQueue = new ArrayDeque<Packet>();
        mExecutor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Starts the message handler as a separate thread
     */
    public void start() {
    	Thread thread = new Thread(this);
		thread.setName("Transceiver");
		thread.start();
    }
    
    /**
     * Loop to handle incoming messages from the remote device
     */
    public void run() {
    	Packet message;
        
        // Keep listening to the InputStream while connected
        while (true) {
            try {
            	// Wait for a message from the remote device
            	message = Packet.readMessageFromStream(mInStream);
            	
            	// Either add to received message queue or pass to the listener
            	if (isResponse(message)) {
            		// Responses to anything but the last packet sent, or before any, are dropped.
            		Packet lastSent = mLastSentMessage;
            		if (lastSent != null && message.getId() == lastSent.getId()) {
            			synchronized (mResponseQueue) {
	            			mResponseQueue.add(message);
	            			mResponseQueue.notifyAll();
            			}
            		}
            	} else {
            		mListener.onPacketReceived(message);
            	}
            } catch (IOException e) {
            	// Any read failure, including one caused by cancel() closing the socket, reports
            	// once and ends the loop.
            	mListener.onConnectionLost();
                break;
            }
        }
    }
    
    public String getRemoteDeviceName() {
    	return mSocket.getRemoteDevice().getName();
    }
    
    private boolean isResponse(Packet message) {
    	// Command 6 marks a packet as a response.
    	if (message.getCommand() == SmsComm.COMMAND_ACK)
    		return true;
    	else
    		return false;
    }
    
    /* Sends data to the remote device */
    void write(byte[] buffer) {
    	// Failures are only logged, so a sender waiting for a reply just times out.
    	try {
        	mOutStream.write(buffer);
        } catch (IOException e) { 
        	Log.e(TAG, "Exception during write", e); 
        }
    }
    
    /* Shuts down the connection */
    public void cancel() {
        try {
        	// Discards writes still queued; closing the socket unblocks the read in run().
        	mExecutor.shutdownNow();
            mSocket.close();
        } catch (IOException e) { 
        	Log.e(TAG, "close() of connect socket failed", e);
        }
    }
    
    private Packet getMessage() {
    	synchronized (mResponseQueue) {
    		if (mResponseQueue.isEmpty())
    			return null;
    		else
    			return mResponseQueue.remove();
    	}
    }
    
    /**
     * timeout is in milliseconds; 0 means send without waiting. Returns false when no response
     * arrives in time.
     */
    public boolean sendPacket(final Packet message, ArrayList<Packet> responses, int timeout) {
    	Packet response;
    	final byte[] buffer = Packet.getEncodedMessage(message);
    	
    	// Flush already-held responses
    	synchronized (mResponseQueue) {
			// Cleared before queuing the write so a late reply to an earlier packet isn't taken as
			// this one's answer.
			mResponseQueue.clear();
		}
    	
    	// The single-thread executor keeps writes in submission order.
    	mExecutor.execute(new Runnable() {
    		@Override
    		public void run() {
	    		// Send encoded message to receiver
	            mLastSentMessage = message;
	            write(buffer);
    		}
        });
    	
    	if (timeout != 0) {
    		synchronized (mResponseQueue) {
    			// Waits once; an interrupt or early wakeup falls through, and an empty queue gives
    			// false.
    			if (mResponseQueue.isEmpty()) {
    				try {
						mResponseQueue.wait(timeout);
					} catch (InterruptedException e) {
						Log.d(TAG, "Interrupted!");
					} catch (IllegalMonitorStateException e) {
						Log.d(TAG, "wait()! I'm hosed!");
					}
    			}
				response = getMessage();
    		}
    		
    		// Only the first queued response is used. Queued packets always carry command 6, so
    		// without a list this returns true.
    		if (response == null)
    			return false;
    		else if (responses != null)
    			responses.add(response);
    		else
    			return response.getCommand() == SmsComm.COMMAND_ACK ? true : false;
    		
    		// FIXME: we are ignoring the responses listed by the caller and
    		// just returning T/F depending on whether any responses occurred
    		return true;
        } else {
        	return true;
        }
    }
}
