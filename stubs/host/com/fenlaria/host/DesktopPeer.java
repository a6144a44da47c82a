package com.fenlaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.fenlaria.smscomm.Packet;
import com.fenlaria.smscomm.SmsComm;
import com.fenlaria.smsserver.BluetoothComm;
import com.fenlaria.smsserver.MainService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the desktop at the other end of the Bluetooth link: a remote device named
 * "Desktop" that connects over Robolectric's Bluetooth sockets to the server socket the phone
 * listens on (the smscomm UUID), sends smscomm frames and queues the frames the phone sends,
 * decoded by smscomm. The phone acks every frame it gets; it waits for no ack itself, so the peer
 * sends none. Waiting calls step the Host (main thread only).
 */
public final class DesktopPeer {

    public static final String NAME = "Desktop";

    /** First byte of every smscomm frame (Packet's header id). */
    private static final byte FRAME_START = -2;
    private static final int HEADER_SIZE = 6;

    private final BluetoothDevice mDevice;
    private final LinkedBlockingQueue<Packet> mFrames = new LinkedBlockingQueue<>();
    private BluetoothSocket mSocket;
    private PipedOutputStream mToPhone;
    private PipedInputStream mFromPhone;

    public DesktopPeer() {
        mDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(mDevice).setName(NAME);
    }


    /** Connects once the phone listens; true when the phone has taken the link within timeoutMs. */
    public boolean connect(long timeoutMs) {
        BluetoothServerSocket[] server = new BluetoothServerSocket[1];
        if (!Host.runUntil(() -> (server[0] = listening()) != null, timeoutMs)) {
            return false;
        }
        mSocket = shadowOf(server[0]).deviceConnected(mDevice);
        mToPhone = shadowOf(mSocket).getInputStreamFeeder();
        PipedInputStream fromPhone = shadowOf(mSocket).getOutputStreamSink();
        mFromPhone = fromPhone;
        Thread reader = new Thread(() -> read(fromPhone), "DesktopPeer");
        reader.setDaemon(true);
        reader.start();
        // Connected once the main thread has handled it, as the app's screens and resets follow that.
        return Host.runUntil(() -> MainService.getInstance() != null && MainService.getInstance().bluetoothConnected()
                && MainService.getInstance().getConnectedDeviceName() != null, timeoutMs);
    }


    /**
     * Drops the link as a desktop going away does, and waits until the phone has closed its end;
     * frames the phone sent before that stay queued.
     */
    public void disconnect() {
        if (mToPhone == null) {
            return;
        }
        // Closing the pipe ends the stream the phone reads.
        try {
            mToPhone.close();
        } catch (IOException e) {
            // Already closed.
        }
        Host.runUntil(() -> !mSocket.isConnected(), 5000);
        mToPhone = null;
        mFromPhone = null;
    }


    /** Sends command with a JSON payload (null for none), made a packet by smscomm's decoder; returns it, id set. */
    public Packet send(int command, String json) {
        Packet packet = decode(command, json == null ? "" : json);
        if (packet == null && json == null) {
            // Commands with fields decode only from a JSON object.
            packet = decode(command, "{}");
        }
        if (packet == null) {
            throw new IllegalArgumentException("smscomm decodes no command " + command + " from " + json);
        }
        send(packet);
        return packet;
    }


    /** Sends a packet; its id is set here when unset. */
    public void send(Packet packet) {
        write(Packet.getEncodedMessage(packet));
    }


    /** The next frame from the phone (acks included), or null after timeoutMs. */
    public Packet next(long timeoutMs) {
        Host.runUntil(() -> {
            kick();
            return !mFrames.isEmpty();
        }, timeoutMs);
        return mFrames.poll();
    }


    /** The frames up to and including the first with command, or those that came within timeoutMs. */
    public List<Packet> until(int command, long timeoutMs) {
        List<Packet> frames = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        Packet packet;
        do {
            packet = next(Math.max(0, end - System.currentTimeMillis()));
            if (packet != null) {
                frames.add(packet);
            }
        } while (packet != null && packet.getCommand() != command);
        return frames;
    }


    /** The first frame with command, skipping others, or null after timeoutMs. */
    public Packet awaitCommand(int command, long timeoutMs) {
        List<Packet> frames = until(command, timeoutMs);
        Packet last = frames.isEmpty() ? null : frames.get(frames.size() - 1);
        return last != null && last.getCommand() == command ? last : null;
    }


    /** The phone's server socket while it listens on the smscomm UUID, else null. */
    private static BluetoothServerSocket listening() {
        MainService service = MainService.getInstance();
        BluetoothComm comm = service == null ? null : ReflectionHelpers.getField(service, "mChatService");
        Object connecter = comm == null || comm.getState() != BluetoothComm.STATE_LISTENING ? null
                : ReflectionHelpers.getField(comm, "mBluetoothConnecter");
        BluetoothServerSocket server = connecter == null ? null : ReflectionHelpers.getField(connecter, "mServerSocket");
        if (server == null) {
            return null;
        }
        ParcelUuid uuid = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "mSocket"), "mUuid");
        return SmsComm.SOCKET_UUID.equals(uuid.getUuid()) ? server : null;
    }


    private static Packet decode(int command, String json) {
        byte[] payload = json.getBytes();
        byte[] frame = new byte[HEADER_SIZE + payload.length];
        frame[0] = FRAME_START;
        frame[1] = (byte) command;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        return Packet.decodeMessage(frame);
    }


    private void read(PipedInputStream fromPhone) {
        // Ends once the phone's writer thread has ended (its end closed).
        try {
            while (true) {
                mFrames.add(Packet.readMessageFromStream(fromPhone));
            }
        } catch (IOException e) {
            // The link is gone.
        }
    }


    private void write(byte[] bytes) {
        PipedOutputStream toPhone = mToPhone;
        if (toPhone == null) {
            throw new IllegalStateException("Not connected");
        }
        try {
            toPhone.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Not connected", e);
        }
        flush();
    }


    // A pipe wakes its waiting reader only once a second unless flushed or notified.
    private void flush() {
        PipedOutputStream toPhone = mToPhone;
        if (toPhone != null) {
            try {
                toPhone.flush();
            } catch (IOException e) {
                // Nothing to wake.
            }
        }
    }


    private void kick() {
        PipedInputStream fromPhone = mFromPhone;
        if (fromPhone != null) {
            synchronized (fromPhone) {
                fromPhone.notifyAll();
            }
        }
    }
}
