package com.fenlaria.smsserver;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;

import com.fenlaria.host.DesktopPeer;
import com.fenlaria.host.Host;
import com.fenlaria.smscomm.CommandPacket;
import com.fenlaria.smscomm.Packet;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup: the host with empty providers, MainService started as the app starts it, and a
 * desktop peer on its Bluetooth link.
 */
abstract class PhoneTestBase {

    static final long WAIT_MS = 20000;

    Application app;
    ContentResolver cr;
    DesktopPeer peer;

    @Before
    public void bootHost() {
        Host.boot();
        app = Host.app();
        cr = app.getContentResolver();
    }

    @After
    public void stopPhone() {
        app.stopService(new Intent(app, MainService.class));
        Host.step();
    }

    /** Starts MainService and connects the desktop. */
    MainService startPhone() {
        app.startService(new Intent(app, MainService.class));
        Host.step();
        peer = new DesktopPeer();
        assertTrue(peer.connect(WAIT_MS));
        return MainService.getInstance();
    }

    /** The contacts request a desktop opens with (4 → 5… 7); only then does the phone send status and updates. */
    List<Packet> requestContacts() {
        peer.send(new CommandPacket(4));
        return peer.until(7, WAIT_MS);
    }

    /** Packets with command out of frames, cast to type. */
    static <T> List<T> only(List<Packet> frames, int command, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Packet packet : frames) {
            if (packet.getCommand() == command) {
                result.add(type.cast(packet));
            }
        }
        return result;
    }

    /** An SMS of type (1 inbox, unread and unseen) from or to address; returns its id. */
    int sms(String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        values.put(Sms.BODY, body);
        values.put(Sms.TYPE, type);
        values.put(Sms.DATE, date);
        return (int) ContentUris.parseId(cr.insert(Sms.CONTENT_URI, values));
    }

    /** An inbox MMS of the thread with a text part and an image part, each when not null; returns its id. */
    int mms(long threadId, String text, byte[] image) throws IOException {
        ContentValues values = new ContentValues();
        values.put(Mms.THREAD_ID, threadId);
        values.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_INBOX);
        values.put(Mms.DATE, System.currentTimeMillis() / 1000);
        String id = cr.insert(Mms.CONTENT_URI, values).getLastPathSegment();
        if (text != null) {
            ContentValues part = new ContentValues();
            part.put(Mms.Part.CONTENT_TYPE, "text/plain");
            part.put(Mms.Part.TEXT, text);
            cr.insert(Mms.Part.getPartUriForMessage(id), part);
        }
        if (image != null) {
            ContentValues part = new ContentValues();
            part.put(Mms.Part.CONTENT_TYPE, "image/jpeg");
            try (OutputStream out = cr.openOutputStream(cr.insert(Mms.Part.getPartUriForMessage(id), part))) {
                out.write(image);
            }
        }
        return Integer.parseInt(id);
    }

    long thread(String address) {
        return Threads.getOrCreateThreadId(app, address);
    }

    int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = cr.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** Steps the host until the rows selected number count. */
    boolean awaitCount(int count, Uri uri, String selection, String... args) {
        return Host.runUntil(() -> count(uri, selection, args) == count, WAIT_MS);
    }
}
