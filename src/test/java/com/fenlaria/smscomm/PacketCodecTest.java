/*
 * Checks the packet wire format in both directions. Every packet kind is encoded to a frame and
 * decoded back, and class, command, id and re-encoded bytes are compared. Decoding a frame it
 * cannot parse returns null. The stream reader is fed junk, a dropped frame start and valid
 * frames: it must skip the junk, return the frames in order, and throw when the stream ends in the
 * middle of a frame.
 */
package com.fenlaria.smscomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    private static TextMessage text(String threadAddress, String text) {
        // Fixed values are enough, because each round trip is judged by re-encoding rather than by
        // reading fields one by one.
        return new TextMessage(7, 3L, threadAddress, "555", text, 1000L, 1, 0, 0, 1, new byte[] {1, 2, 3}, true);
    }

    @Test
    public void everyCommandRoundTrips() {
        UnseenMessageList unseen = new UnseenMessageList();
        unseen.add(new UnseenMessageList.Message(3L, "555", "hi"));
        List<Packet> packets = Arrays.asList(
                new TextPacket(SmsComm.COMMAND_NEW_MESSAGE, text("555", "hi")),
                new TextPacket(SmsComm.COMMAND_MESSAGE, text("555", "yo")),
                new CommandPacket(SmsComm.COMMAND_GET_CONTACTS),
                new ContactPacket("Ann", "555", new byte[] {9}),
                new AckPacket(42, true),
                new CommandPacket(SmsComm.COMMAND_CONTACTS_COMPLETE),
                new ConversationsRequestPacket(10, 5),
                new ConversationPacket(new ConversationInfo(3, "555", "hi", 1000, 1, 0, 2)),
                new CommandPacket(SmsComm.COMMAND_CONVERSATIONS_COMPLETE),
                new MessagesRequestPacket(3, 10, 1),
                new CommandPacket(SmsComm.COMMAND_MESSAGES_BEGIN),
                new CommandPacket(SmsComm.COMMAND_MESSAGES_COMPLETE),
                new ConversationReadPacket(3),
                new DeleteMessagePacket(3, 7),
                new SaveDraftPacket("555", "draft"),
                new DeleteDraftPacket(3),
                new ConversationDeletePacket(3),
                new PhoneStatusPacket(80, 2, true),
                new PhoneInfoPacket(SmsComm.COMPATIBILITY_VERSION, "1.0", "555"),
                new AttachmentPacket(3, 7, 1, 2, false, new byte[] {1, 2}),
                new UnseenMessagesPacket(unseen),
                new CommandPacket(SmsComm.COMMAND_CLEAR_UNSEEN_MESSAGES));

        for (Packet packet : packets) {
            // The loop works on whole frames in memory, so no stream is involved in these round
            // trips.
            Packet decoded = Packet.decodeMessage(Packet.getEncodedMessage(packet));
            String what = packet.getClass().getSimpleName() + " " + packet.getCommand();
            assertEquals(what, packet.getClass(), decoded.getClass());
            assertEquals(what, packet.getCommand(), decoded.getCommand());
            assertEquals(what, packet.getId(), decoded.getId());
            // Comparing the re-encoded output checks every encoded field without calling each
            // packet's own getters.
            assertEquals(what, packet.encodeMessage(), decoded.encodeMessage());
        }

        // An email gateway's text loses its leading address; a bad frame decodes to null.
        TextPacket gateway = (TextPacket) Packet.decodeMessage(Packet.getEncodedMessage(
                new TextPacket(SmsComm.COMMAND_NEW_MESSAGE, text("6245", "a.b@mail.example hello"))));
        assertEquals("hello", gateway.getTextMessage().getText());
        byte[] frame = Packet.getEncodedMessage(new DeleteDraftPacket(3));
        // A frame one byte short decodes to null instead of throwing.
        assertNull(Packet.decodeMessage(Arrays.copyOf(frame, frame.length - 1)));
        // Changing the second byte of an otherwise complete frame also makes it undecodable.
        frame[1] = 15;
        assertNull(Packet.decodeMessage(frame));
    }

    @Test
    public void streamReaderSkipsNoiseToTheNextFrame() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four junk bytes come before anything valid, and the reader has to discard them.
        out.write(new byte[] {1, -2, 99, 7});
        // A frame start whose length is past the limit is dropped too.
        out.write(new byte[] {-2, SmsComm.COMMAND_ACK, 0, 1, (byte) 0xFF, (byte) 0xFF});
        out.write(Packet.getEncodedMessage(new ConversationReadPacket(5)));
        out.write(Packet.getEncodedMessage(new AckPacket(9, false)));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        // The first call returns the first whole frame, after both the junk and the dropped frame
        // start.
        assertEquals(5, ((ConversationReadPacket) Packet.readMessageFromStream(in)).getThreadId());
        // The second call resumes where the first stopped, so a frame that follows another is not
        // lost.
        AckPacket ack = (AckPacket) Packet.readMessageFromStream(in);
        assertEquals(9, ack.getId());
        assertEquals(false, ack.success());

        // A stream that ends inside a frame's payload throws instead of spinning.
        byte[] frame = Packet.getEncodedMessage(new ConversationReadPacket(5));
        InputStream cut = new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 2));
        // Running the read on its own thread means a reader that loops on the cut stream makes get
        // time out instead of hanging the test.
        FutureTask<Packet> read = new FutureTask<>(() -> Packet.readMessageFromStream(cut));
        Thread reader = new Thread(read);
        // Daemon, so a reader that never returns cannot keep the JVM alive after the test.
        reader.setDaemon(true);
        reader.start();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> read.get(10, TimeUnit.SECONDS));
        // ExecutionException wraps what the callable threw, and its cause must be exactly
        // EOFException, not another IOException.
        assertEquals(EOFException.class, failure.getCause().getClass());
    }
}
