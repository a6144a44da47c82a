package com.fenlaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.fenlaria.mms.ui.ConversationList;
import com.fenlaria.smscomm.Packet;
import com.fenlaria.smsserver.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the phone a person holds and the desktop at the other end: starts the app under
 * Robolectric from its launcher screen, connects a DesktopPeer and reads lines from standard
 * input until its end:
 * <pre>
 *   COMMAND [JSON]                        a frame from the desktop, e.g. 8 {"mCount":10,"mOffset":0}
 *   sms-in ADDRESS TEXT                   an SMS lands in the inbox
 *   mms-in ADDRESS IMAGE_FILE [TEXT]      an MMS with an image part lands in the inbox
 *   contact-new NAME NUMBER [PHOTO_FILE]  a contact is added
 *   battery LEVEL STATUS                  the battery changes (STATUS as in BatteryManager, 2 charging)
 *   default-sms on|off                    this app is, or is not, the default SMS app
 *   wait MS                               MS of real time passes (the phone's clock follows real time)
 *   disconnect, connect                   the desktop drops the link, or connects again
 * </pre>
 * It prints what the phone does as it happens: the frames it sends ("&lt;- COMMAND #ID JSON"), the
 * SMS it hands to the radio, its toasts and its foreground notification's text; a line it cannot
 * follow prints "error: ...". Run it with {@code mvn -q -B test-compile exec:java} (Robolectric
 * notes each broadcast on standard error).
 */
public final class Start {

    private static final long CONNECT_MS = 20000;
    private static final long QUIET_MS = 2000;
    private static final long SETTLE_MS = 15000;
    private static final int MAX_PAYLOAD_SHOWN = 400;
    /** Marks the end of input in the line queue (compared by identity). */
    private static final String END = new String("end");

    private final PrintStream mOut;
    private final DesktopPeer mPeer = new DesktopPeer();
    private int mToasts;
    private Notification mNotification;

    private Start(PrintStream out) {
        mOut = out;
    }


    public static void main(String[] args) {
        Host.runProgram(Session.class);
    }


    /** Robolectric's runner gives the session its Android; not named *Test, so surefire leaves it out. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Start.run(new InputStreamReader(System.in), System.out);
        }
    }


    /** The whole session: boots, starts the app, connects the desktop, follows input to its end, stops. */
    public static void run(Reader input, PrintStream out) throws InterruptedException {
        Host.boot();
        Robolectric.buildActivity(ConversationList.class).setup();
        Host.step();
        Start start = new Start(out);
        start.report();
        start.connect();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("error: " + e);
            }
            lines.add(END);
        }, "Input");
        reader.setDaemon(true);
        reader.start();

        for (String line = lines.poll(); line != END; line = lines.poll(10, TimeUnit.MILLISECONDS)) {
            start.report();
            if (line != null && !line.trim().isEmpty()) {
                start.handle(line.trim());
            }
        }
        start.settle();
        Host.app().stopService(new Intent(Host.app(), MainService.class));
        Host.step();
    }


    private void connect() {
        if (!mPeer.connect(CONNECT_MS)) {
            mOut.println("error: the phone does not take the link");
        }
    }


    private void handle(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "sms-in":
                    smsIn(rest.split("\\s+", 2));
                    break;
                case "mms-in":
                    mmsIn(rest.split("\\s+", 3));
                    break;
                case "contact-new":
                    contactNew(rest.split("\\s+"));
                    break;
                case "battery":
                    String[] battery = rest.split("\\s+");
                    Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                            .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(battery[0]))
                            .putExtra(BatteryManager.EXTRA_SCALE, 100)
                            .putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(battery[1])));
                    break;
                case "default-sms":
                    ShadowTelephony.ShadowSms.setDefaultSmsPackage(
                            "on".equals(rest) ? Host.app().getPackageName() : null);
                    break;
                case "wait":
                    Host.pump(Long.parseLong(rest));
                    break;
                case "disconnect":
                    mPeer.disconnect();
                    break;
                case "connect":
                    connect();
                    break;
                default:
                    Packet packet = mPeer.send(Integer.parseInt(words[0]), rest.isEmpty() ? null : rest);
                    mOut.println("-> " + describe(packet));
                    break;
            }
            Host.step();
        } catch (RuntimeException | IOException e) {
            mOut.println("error: " + line + ": " + e);
        }
    }


    private static void smsIn(String[] words) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, words[0]);
        values.put(Telephony.Sms.BODY, words[1]);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        Host.app().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }


    private static void mmsIn(String[] words) throws IOException {
        Application app = Host.app();
        ContentResolver resolver = app.getContentResolver();
        byte[] image = Files.readAllBytes(Paths.get(words[1]));
        ContentValues pdu = new ContentValues();
        pdu.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(app, words[0]));
        pdu.put(Telephony.Mms.READ, 0);
        pdu.put(Telephony.Mms.SEEN, 0);
        pdu.put(Telephony.Mms.MESSAGE_TYPE, 132);   // a retrieved message
        pdu.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        long id = ContentUris.parseId(resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, pdu));
        ContentValues addr = new ContentValues();
        addr.put(Telephony.Mms.Addr.ADDRESS, words[0]);
        addr.put(Telephony.Mms.Addr.TYPE, 137);   // from
        addr.put(Telephony.Mms.Addr.CHARSET, 106);
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        String name = Paths.get(words[1]).getFileName().toString();
        String type = URLConnection.guessContentTypeFromName(name);
        ContentValues part = new ContentValues();
        part.put(Telephony.Mms.Part.SEQ, 0);
        part.put(Telephony.Mms.Part.CONTENT_TYPE, type == null ? "image/jpeg" : type);
        part.put(Telephony.Mms.Part.CONTENT_LOCATION, name);
        Uri partUri = resolver.insert(Uri.parse("content://mms/" + id + "/part"), part);
        try (OutputStream out = resolver.openOutputStream(partUri)) {
            out.write(image);
        }
        if (words.length > 2) {
            ContentValues text = new ContentValues();
            text.put(Telephony.Mms.Part.SEQ, 1);
            text.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
            text.put(Telephony.Mms.Part.CHARSET, 106);
            text.put(Telephony.Mms.Part.TEXT, words[2]);
            resolver.insert(Uri.parse("content://mms/" + id + "/part"), text);
        }
    }


    private static void contactNew(String[] words) throws IOException {
        ContentResolver resolver = Host.app().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, words[0]);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, rawId);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, words[1]);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, phone);
        if (words.length > 2) {
            ContentValues photo = new ContentValues();
            photo.put(Data.RAW_CONTACT_ID, rawId);
            photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            photo.put(Photo.PHOTO, Files.readAllBytes(Paths.get(words[2])));
            resolver.insert(Data.CONTENT_URI, photo);
        }
    }


    /** Steps the host and prints what the phone did since; true when something was printed. */
    private boolean report() {
        boolean printed = false;
        try {
            for (Packet packet = mPeer.next(0); packet != null; packet = mPeer.next(0)) {
                printed = print("<- " + describe(packet));
            }
            ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
            if (text != null) {
                sms.clearLastSentTextMessageParams();
                printed = print("sms-out " + text.getDestinationAddress() + " [" + text.getText() + "]");
            }
            ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
            if (parts != null) {
                sms.clearLastSentMultipartTextMessageParams();
                printed = print("sms-out " + parts.getDestinationAddress() + " " + parts.getParts());
            }
            if (ShadowToast.shownToastCount() > mToasts) {
                mToasts = ShadowToast.shownToastCount();
                printed = print("toast: " + ShadowToast.getTextOfLatestToast());
            }
            MainService service = Host.service(MainService.class);
            Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
            if (notification != null && notification != mNotification) {
                mNotification = notification;
                printed = print("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } catch (RuntimeException e) {
            printed = print("error: " + e);
        }
        return printed;
    }


    /** Lets a little time pass and reports until the phone has been quiet for a while. */
    private void settle() {
        long end = System.currentTimeMillis() + SETTLE_MS;
        long quietSince = System.currentTimeMillis();
        Host.pump(100);
        while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() < end) {
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }


    private boolean print(String line) {
        mOut.println(line);
        return true;
    }


    private static String describe(Packet packet) {
        String json = packet.encodeMessage();
        if (json.length() > MAX_PAYLOAD_SHOWN) {
            json = json.substring(0, MAX_PAYLOAD_SHOWN) + "... (" + json.length() + " chars)";
        }
        return packet.getCommand() + " #" + packet.getId() + " " + json;
    }
}
