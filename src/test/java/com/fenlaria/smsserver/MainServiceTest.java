/*
 * Drives MainService end to end through a simulated desktop peer. Each test seeds the providers,
 * starts the phone, sends packets and waits for replies, then checks both the answers and the
 * provider rows that changed. Commands are plain ints, and awaited packets are cast to the
 * expected class, so a wrong reply shows up as a ClassCastException or a failed wait. Waits use
 * the host's runUntil, pump and awaitCount, bounded by WAIT_MS.
 */
package com.fenlaria.smsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.fenlaria.host.DesktopPeer;
import com.fenlaria.host.Host;
import com.fenlaria.mms.R;
import com.fenlaria.smscomm.AckPacket;
import com.fenlaria.smscomm.AttachmentPacket;
import com.fenlaria.smscomm.CommandPacket;
import com.fenlaria.smscomm.ContactPacket;
import com.fenlaria.smscomm.ConversationDeletePacket;
import com.fenlaria.smscomm.ConversationInfo;
import com.fenlaria.smscomm.ConversationPacket;
import com.fenlaria.smscomm.ConversationReadPacket;
import com.fenlaria.smscomm.ConversationsRequestPacket;
import com.fenlaria.smscomm.DeleteDraftPacket;
import com.fenlaria.smscomm.DeleteMessagePacket;
import com.fenlaria.smscomm.MessagesRequestPacket;
import com.fenlaria.smscomm.Packet;
import com.fenlaria.smscomm.PhoneInfoPacket;
import com.fenlaria.smscomm.PhoneStatusPacket;
import com.fenlaria.smscomm.SaveDraftPacket;
import com.fenlaria.smscomm.TextMessage;
import com.fenlaria.smscomm.TextPacket;
import com.fenlaria.smscomm.UnseenMessageList;
import com.fenlaria.smscomm.UnseenMessagesPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The phone's jobs as the desktop sees them over the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends PhoneTestBase {

    /**
     * Taken once per test instance, so seeded dates keep a fixed order relative to each other and
     * to messages the test builds.
     */
    private final long mNow = System.currentTimeMillis();

    @Test
    public void linkAcksEveryPacketAndListensAgainAfterDrop() {
        MainService service = startPhone();
        String connected = app.getString(R.string.connected_to, DesktopPeer.NAME);
        // The toast appears asynchronously, so the host is stepped until the text matches or
        // WAIT_MS runs out.
        assertTrue(Host.runUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast()), WAIT_MS));
        assertEquals(connected, notificationText(service));

        // An ack before the phone has sent anything is dropped, and the link goes on.
        peer.send(new AckPacket(1, true));
        CommandPacket request = new CommandPacket(4);
        peer.send(request);
        // A reply with command 6 carrying the request's id shows the stray ack did not break the
        // link.
        assertEquals(request.getId(), peer.awaitCommand(6, WAIT_MS).getId());

        peer.disconnect();
        String disconnected = app.getString(R.string.disconnected_from, DesktopPeer.NAME);
        assertTrue(Host.runUntil(() -> disconnected.equals(ShadowToast.getTextOfLatestToast()), WAIT_MS));
        assertEquals(app.getString(R.string.not_connected), notificationText(service));
        // A fresh peer can connect after the drop, which shows the service listens again.
        assertTrue(new DesktopPeer().connect(WAIT_MS));
    }

    @Test
    public void phoneInfoAndStatusOnBatteryAndDefaultAppChange() {
        // Set before the service starts, so the number is in place whenever the service reads it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        startPhone();
        requestContacts();
        // The app is not yet the default SMS app, so the first status after the contacts request
        // reports false.
        assertFalse(((PhoneStatusPacket) peer.awaitCommand(20, WAIT_MS)).isDefaultSmsApp());

        // A bare command with no payload is answered with the phone info.
        peer.send(21, null);
        PhoneInfoPacket info = (PhoneInfoPacket) peer.awaitCommand(21, WAIT_MS);
        assertEquals("5550100", info.getOurNumber());
        assertEquals("1.0", info.getAppVersion());

        // Level 42 of scale 100 while charging; Host.step lets the service's receiver run before
        // the next status is awaited.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Host.step();
        assertEquals(42, ((PhoneStatusPacket) peer.awaitCommand(20, WAIT_MS)).getBatteryLevel());
        // Becoming the default SMS app must by itself push another status, this time with the flag
        // true.
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        assertTrue(((PhoneStatusPacket) peer.awaitCommand(20, WAIT_MS)).isDefaultSmsApp());
    }

    @Test
    public void contactsListCreatedContactAndResendAfterChange() {
        byte[] photo = { 1, 2, 3 };
        // Inserting an empty raw contact yields the id that the name, number and photo Data rows
        // attach to.
        long bob = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        data(bob, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Bob");
        data(bob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5550101");
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, bob);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        cr.insert(Data.CONTENT_URI, values);
        startPhone();

        // requestContacts returns every frame up to the closing one, and only the ContactPackets
        // are kept.
        List<ContactPacket> contacts = only(requestContacts(), 5, ContactPacket.class);
        assertEquals(1, contacts.size());
        assertEquals("Bob", contacts.get(0).getName());
        assertEquals("5550101", contacts.get(0).getAddress());
        assertArrayEquals(photo, contacts.get(0).getPicture());

        // A contact sent by the desktop must be inserted on the phone; the wait polls Phone rows
        // for its number.
        peer.send(new ContactPacket("Ann", "5550102", null));
        assertTrue(awaitCount(1, Phone.CONTENT_URI, Phone.NUMBER + " = ?", "5550102"));
        // Pumping 6100 ms lets the contact change be noticed, and the phone then resends the whole
        // list without a new request.
        Host.pump(6100);
        List<String> names = new ArrayList<>();
        for (ContactPacket contact : only(peer.until(7, WAIT_MS), 5, ContactPacket.class)) {
            names.add(contact.getName() + " " + contact.getAddress());
        }
        assertEquals(Arrays.asList("Bob 5550101", "Ann 5550102"), names);
    }

    @Test
    public void conversationsAndWindowsOfThreadMessages() {
        sms("5550201", "first", Sms.MESSAGE_TYPE_INBOX, mNow - 3000);
        sms("5550201", "second", Sms.MESSAGE_TYPE_SENT, mNow - 2000);
        sms("5550202", "other", Sms.MESSAGE_TYPE_INBOX, mNow - 1000);
        startPhone();

        // With these arguments the reply holds both seeded threads, newest first.
        peer.send(new ConversationsRequestPacket(-1, 0));
        List<ConversationPacket> conversations = only(peer.until(10, WAIT_MS), 9, ConversationPacket.class);
        assertEquals(2, conversations.size());
        // The 5550202 message is the newest overall, so its conversation comes first.
        assertEquals("5550202", conversations.get(0).getInfo().getAddress());
        ConversationInfo older = conversations.get(1).getInfo();
        // The snippet is the thread's newest message, and the count covers inbox and sent messages
        // alike.
        assertEquals("second", older.getText());
        assertEquals(2, older.getMessageCount());

        peer.send(new MessagesRequestPacket(older.getId(), -1, 0));
        List<Packet> frames = peer.until(13, WAIT_MS);
        // The reply holds exactly one command-12 packet, then the thread's texts newest first.
        assertEquals(1, only(frames, 12, Packet.class).size());
        assertEquals(Arrays.asList("second", "first"), texts(only(frames, 3, TextPacket.class)));
        // With 1 and 1 only "first" comes back, the message after the newest one.
        peer.send(new MessagesRequestPacket(older.getId(), 1, 1));
        assertEquals(Arrays.asList("first"), texts(only(peer.until(13, WAIT_MS), 3, TextPacket.class)));
    }

    @Test
    public void sendTextSplitDirectlyOrThroughSenderAsDefaultApp() {
        long threadId = thread("5550301");
        sms("5550301", "hi", Sms.MESSAGE_TYPE_INBOX, mNow);
        startPhone();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        // 200 characters exceed one SMS, so the radio receives a two-part multipart send.
        char[] longText = new char[200];
        Arrays.fill(longText, 'a');
        peer.send(new TextPacket(2, text("5550301", new String(longText))));
        assertTrue(Host.runUntil(() -> radio.getLastSentMultipartTextMessageParams() != null, WAIT_MS));
        assertEquals(2, radio.getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals("5550301", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // As the default app the phone stores the sent message itself, which the wait checks by
        // thread and body.
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        peer.send(new TextPacket(2, text("5550301", "reply")));
        assertTrue(awaitCount(1, Sms.Sent.CONTENT_URI, Sms.THREAD_ID + " = ? AND " + Sms.BODY + " = ?",
                String.valueOf(threadId), "reply"));
        assertEquals("reply", radio.getLastSentTextMessageParams().getText());
        // The conversation update now counts 2 messages: the seeded inbox one and the reply.
        ConversationInfo sent = ((ConversationPacket) peer.awaitCommand(9, WAIT_MS)).getInfo();
        assertEquals(threadId, sent.getId());
        assertEquals("reply", sent.getText());
        assertEquals(2, sent.getMessageCount());
        assertEquals("reply", ((TextPacket) peer.awaitCommand(2, WAIT_MS)).getTextMessage().getText());
    }

    @Test
    public void mmsImageComesInNumberedParts() throws Exception {
        // Two full parts plus 100 bytes force three attachment parts, the last one partial.
        byte[] image = new byte[AttachmentPacket.maxPartSize() * 2 + 100];
        // A fixed seed keeps the image bytes the same on every run.
        new Random(7).nextBytes(image);
        long threadId = thread("5550401");
        int mmsId = mms(threadId, "look", image);
        startPhone();

        // A request with zero part fields and no buffer is answered with the numbered parts
        // awaited below.
        peer.send(new AttachmentPacket(threadId, mmsId, 0, 0, false, null));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int part = 1; part <= 3; part++) {
            AttachmentPacket packet = (AttachmentPacket) peer.awaitCommand(22, WAIT_MS);
            // Parts are numbered from 1 and arrive in order, so appending them rebuilds the image.
            assertEquals(part, packet.getPart());
            assertEquals(3, packet.getParts());
            received.write(packet.getBuffer());
        }
        assertArrayEquals(image, received.toByteArray());
    }

    @Test
    public void newChangedAndDeletedThreadsReachPeerWhenNotDefaultApp() {
        sms("5550501", "old", Sms.MESSAGE_TYPE_INBOX, mNow - 5000);
        sms("5550502", "bye", Sms.MESSAGE_TYPE_INBOX, mNow - 4000);
        long changed = thread("5550501");
        long deleted = thread("5550502");
        startPhone();
        requestContacts();

        sms("5550501", "newer", Sms.MESSAGE_TYPE_INBOX, mNow);
        sms("5550503", "fresh", Sms.MESSAGE_TYPE_INBOX, mNow + 1);
        // Removing a whole thread is the third change, next to the new message in 5550501 and the
        // new thread 5550503.
        cr.delete(ContentUris.withAppendedId(Threads.CONTENT_URI, deleted), null, null);
        // Pumping 6100 ms lets all three provider changes be noticed before frames are collected.
        Host.pump(6100);
        List<Packet> frames = peer.until(2, WAIT_MS);
        // until(2) returns frames up to and including the first text packet, so the second text is
        // awaited separately and added.
        frames.add(peer.awaitCommand(2, WAIT_MS));

        assertEquals(deleted, only(frames, 19, ConversationDeletePacket.class).get(0).getThreadId());
        List<String> conversations = new ArrayList<>();
        for (ConversationPacket packet : only(frames, 9, ConversationPacket.class)) {
            conversations.add(packet.getInfo().getAddress() + " " + packet.getInfo().getText());
        }
        // The new thread comes before the changed one, matching their newest dates, mNow + 1
        // against mNow.
        assertEquals(Arrays.asList("5550503 fresh", "5550501 newer"), conversations);
        assertEquals(changed, only(frames, 9, ConversationPacket.class).get(1).getInfo().getId());
        assertEquals(Arrays.asList("fresh", "newer"), texts(only(frames, 2, TextPacket.class)));
    }

    @Test
    public void unseenMessagesOnRequestAndMarkAllSeen() {
        long threadId = thread("5550601");
        sms("5550601", "unseen", Sms.MESSAGE_TYPE_INBOX, mNow);
        startPhone();
        requestContacts();
        // Pumping lets the unseen inbox message be noticed, so a list holding it is pushed.
        Host.pump(6100);
        awaitUnseen(1);

        // An empty list from the desktop is answered with the phone's current unseen list.
        peer.send(new UnseenMessagesPacket(new UnseenMessageList()));
        UnseenMessageList unseen = ((UnseenMessagesPacket) peer.awaitCommand(23, WAIT_MS)).getMessageList();
        assertEquals(1, unseen.size());
        assertEquals(Long.valueOf(threadId), unseen.get(0).getThreadId());
        assertEquals("5550601", unseen.get(0).getSender());
        assertEquals("unseen", unseen.get(0).getText());

        // Command 24 marks everything seen: the phone answers with an empty list, and no SMS row
        // keeps seen = 0.
        peer.send(new CommandPacket(24));
        assertTrue(((UnseenMessagesPacket) peer.awaitCommand(23, WAIT_MS)).getMessageList().isEmpty());
        assertEquals(0, count(Sms.CONTENT_URI, Sms.SEEN + " = ?", "0"));
    }

    @Test
    public void defaultAppMarksReadDeletesAndKeepsDrafts() {
        int first = sms("5550701", "one", Sms.MESSAGE_TYPE_INBOX, mNow - 2000);
        sms("5550701", "two", Sms.MESSAGE_TYPE_INBOX, mNow - 1000);
        sms("5550702", "drop", Sms.MESSAGE_TYPE_INBOX, mNow);
        String kept = String.valueOf(thread("5550701"));
        long dropped = thread("5550702");
        // Made the default app before starting, so read marks, deletions and drafts are written to
        // the provider directly.
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        startPhone();
        requestContacts();

        peer.send(new ConversationReadPacket(Long.parseLong(kept)));
        // Waits until no message of the kept thread is unread or unseen.
        assertTrue(awaitCount(0, Sms.CONTENT_URI, Sms.THREAD_ID + " = ? AND (" + Sms.READ + " = ? OR " + Sms.SEEN
                + " = ?)", kept, "0", "0"));
        // The unseen list is then left with only the other thread's message.
        assertEquals("drop", awaitUnseen(1).get(0).getText());

        peer.send(new DeleteMessagePacket(Long.parseLong(kept), first));
        // After "one" is deleted, the kept thread's update counts 1 message and its row is gone.
        assertEquals(1, ((ConversationPacket) peer.awaitCommand(9, WAIT_MS)).getInfo().getMessageCount());
        assertEquals(0, count(ContentUris.withAppendedId(Sms.CONTENT_URI, first), null));

        String draft = Sms.THREAD_ID + " = ? AND " + Sms.TYPE + " = ? AND " + Sms.BODY + " = ?";
        peer.send(new SaveDraftPacket("5550701", "later"));
        // "3" is the value of Sms.MESSAGE_TYPE_DRAFT, so the draft is stored as an SMS row of the
        // kept thread.
        assertTrue(awaitCount(1, Sms.CONTENT_URI, draft, kept, "3", "later"));
        peer.send(new DeleteDraftPacket(Long.parseLong(kept)));
        assertTrue(awaitCount(0, Sms.CONTENT_URI, draft, kept, "3", "later"));

        peer.send(new ConversationDeletePacket(dropped));
        // Deleting the conversation removes its Threads row.
        assertTrue(awaitCount(0, Threads.CONTENT_URI, Threads._ID + " = ?", String.valueOf(dropped)));
    }

    @Test
    public void contactWithoutNumberOrEmailAndMmsWithoutImage() throws Exception {
        long threadId = thread("5550801");
        int mmsId = mms(threadId, "words only", null);
        startPhone();

        // An address that is neither a number nor an email must create no contact.
        peer.send(new ContactPacket("Nobody", "not an address", null));
        peer.send(new AttachmentPacket(threadId, mmsId, 0, 0, false, null));
        AttachmentPacket none = (AttachmentPacket) peer.awaitCommand(22, WAIT_MS);
        // An MMS without an image is answered with part and parts 0 and a null buffer.
        assertEquals(0, none.getPart());
        assertEquals(0, none.getParts());
        assertNull(none.getBuffer());
        // Packets are handled in order, so the contact came first.
        assertEquals(0, count(RawContacts.CONTENT_URI, null));
    }

    /** The unseen messages of the first 23 packet that lists size of them. */
    private UnseenMessageList awaitUnseen(int size) {
        UnseenMessageList unseen;
        // The phone can push several lists while changes settle, so earlier lists of another size
        // are passed over.
        do {
            unseen = ((UnseenMessagesPacket) peer.awaitCommand(23, WAIT_MS)).getMessageList();
        } while (unseen.size() != size);
        return unseen;
    }

    private void data(long rawContactId, String mimeType, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(key, value);
        cr.insert(Data.CONTENT_URI, values);
    }

    private TextMessage text(String address, String body) {
        return new TextMessage(0, 0, address, null, body, mNow, Sms.MESSAGE_TYPE_OUTBOX, 1, 1, 0, null, false);
    }

    private static List<String> texts(List<TextPacket> packets) {
        List<String> texts = new ArrayList<>();
        for (TextPacket packet : packets) {
            texts.add(packet.getTextMessage().getText());
        }
        return texts;
    }

    private static String notificationText(MainService service) {
        // The last foreground notification the service posted carries the connection state as its
        // text.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
