/*
 * Each call matches its URI to a Scope, a table plus an added condition, and runs against that
 * table; after every insert, update or delete the thread columns are recomputed from the sms and
 * pdu rows, and a delete first drops threads left without messages. The counts, dates and snippets
 * of threads are therefore only current after one of these calls on this provider.
 */
package com.fenlaria.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stands in for the phone's telephony provider (authorities sms, mms and mms-sms), which
 * Robolectric lacks: SMS, MMS with their parts and addresses, threads and canonical addresses in
 * an in-memory SQLite database with the standard column names. Threads follow their messages
 * (date, snippet, message_count, read) and go when their last message goes; every change is
 * notified on its URI and on content://mms-sms/. A non-text MMS part keeps its bytes in a file
 * (its _data) under the files dir, read and written through openInputStream/openOutputStream on
 * content://mms/part/ID.
 */
public class TelephonyProvider extends ContentProvider {

    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_BOX = 3;
    private static final int MMS = 4;
    private static final int MMS_ID = 5;
    private static final int MMS_BOX = 6;
    private static final int PART = 7;
    private static final int PART_ID = 8;
    private static final int MMS_PART = 9;
    private static final int MMS_ADDR = 10;
    private static final int CONVERSATIONS = 11;
    private static final int CONVERSATION = 12;
    private static final int THREAD_ID = 13;
    private static final int CANONICAL_ADDRESSES = 14;
    private static final int CANONICAL_ADDRESS = 15;

    /** Box names in the order of their type (Sms.TYPE) or msg_box (Mms.MESSAGE_BOX) numbers. */
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "part", PART);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms", "#/part", MMS_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "*", MMS_BOX);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT,"
                + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT,"
                + " ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                + " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        // Both kinds of message on one time scale (MMS dates are in seconds), for the threads.
        "CREATE VIEW messages AS SELECT thread_id AS t, date AS d, body AS s FROM sms"
                + " UNION ALL SELECT thread_id, date * 1000, sub FROM pdu",
    };

    private static final String UPDATE_THREADS = "UPDATE threads SET"
            + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type != 3)"
            + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = threads._id AND msg_box != 3),"
            + " read = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND read = 0)"
            + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = threads._id AND read = 0) = 0,"
            + " date = IFNULL((SELECT MAX(d) FROM messages WHERE t = threads._id), date),"
            + " snippet = (SELECT s FROM messages WHERE t = threads._id ORDER BY d DESC LIMIT 1)";

    private static final String DELETE_EMPTY_THREADS = "DELETE FROM threads WHERE _id NOT IN"
            + " (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL"
            + " UNION SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)";

    private SQLiteDatabase mDb;

    /** The table a URI stands for and the condition (with its arguments) that it adds. */
    private static final class Scope {
        final String table;
        final String where;
        final String[] args;

        Scope(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }


    @Override
    public boolean onCreate() {
        mDb = Host.openDatabase(getContext(), SCHEMA);
        return true;
    }


    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == THREAD_ID) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Threads._ID });
            cursor.addRow(new Object[] { getOrCreateThreadId(uri.getQueryParameters("recipient")) });
            return cursor;
        }
        Scope scope = scope(uri, match);
        return mDb.query(scope.table, projection, DatabaseUtils.concatenateWhere(selection, scope.where),
                DatabaseUtils.appendSelectionArgs(selectionArgs, scope.args), null, null, sortOrder);
    }


    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        Scope scope = scope(uri, match);
        ContentValues values = new ContentValues(initialValues);
        Uri base = uri;
        switch (match) {
            case SMS:
            case SMS_BOX:
                Integer type = match == SMS_BOX ? Integer.valueOf(SMS_BOXES.indexOf(uri.getLastPathSegment()))
                        : values.getAsInteger(Sms.TYPE);
                values.put(Sms.TYPE, type == null ? Sms.MESSAGE_TYPE_INBOX : type);
                if (values.getAsInteger(Sms.TYPE) != Sms.MESSAGE_TYPE_INBOX) {
                    // Like the real provider: only inbox messages can be unread.
                    values.put(Sms.READ, 1);
                    if (!values.containsKey(Sms.SEEN)) {
                        values.put(Sms.SEEN, 1);
                    }
                }
                if (!values.containsKey(Sms.DATE)) {
                    values.put(Sms.DATE, System.currentTimeMillis());
                }
                Long threadId = values.getAsLong(Sms.THREAD_ID);
                if (threadId == null || threadId == 0) {
                    values.put(Sms.THREAD_ID,
                            getOrCreateThreadId(Collections.singletonList(values.getAsString(Sms.ADDRESS))));
                }
                base = Sms.CONTENT_URI;
                break;
            case MMS:
            case MMS_BOX:
                if (match == MMS_BOX) {
                    values.put(Mms.MESSAGE_BOX, MMS_BOXES.indexOf(uri.getLastPathSegment()));
                }
                if (!values.containsKey(Mms.DATE)) {
                    values.put(Mms.DATE, System.currentTimeMillis() / 1000);
                }
                base = Mms.CONTENT_URI;
                break;
            case MMS_PART:
                values.put(Mms.Part.MSG_ID, scope.args[0]);
                // fall through
            case PART:
                base = Uri.parse("content://mms/part");
                break;
            case MMS_ADDR:
                values.put(Mms.Addr.MSG_ID, scope.args[0]);
                break;
            default:
                throw new IllegalArgumentException("No insert into " + uri);
        }
        long id = mDb.insertOrThrow(scope.table, "_id", values);
        String contentType = values.getAsString(Mms.Part.CONTENT_TYPE);
        if ((match == PART || match == MMS_PART) && !values.containsKey(Mms.Part._DATA)
                && !"text/plain".equals(contentType) && !"application/smil".equals(contentType)) {
            // The bytes go to a file, written through openOutputStream on the part's URI.
            File dir = new File(getContext().getFilesDir(), "parts");
            dir.mkdirs();
            ContentValues data = new ContentValues();
            data.put(Mms.Part._DATA, new File(dir, "PART_" + id).getPath());
            mDb.update("part", data, "_id = ?", new String[] { String.valueOf(id) });
        }
        mDb.execSQL(UPDATE_THREADS);
        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }


    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Scope scope = scope(uri, match);
        int count;
        if (match == CONVERSATION) {
            // Updates the thread's messages (marking them read, say), as the real provider does.
            String where = DatabaseUtils.concatenateWhere(selection, "thread_id = ?");
            String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, scope.args);
            count = mDb.update("sms", values, where, args) + mDb.update("pdu", values, where, args);
        } else {
            count = mDb.update(scope.table, values, DatabaseUtils.concatenateWhere(selection, scope.where),
                    DatabaseUtils.appendSelectionArgs(selectionArgs, scope.args));
        }
        mDb.execSQL(UPDATE_THREADS);
        notifyChange(uri);
        return count;
    }


    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        Scope scope = scope(uri, match);
        String where = DatabaseUtils.concatenateWhere(selection, scope.where);
        String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, scope.args);
        int count;
        if (match == CONVERSATION) {
            // Deletes the thread's messages; the thread goes with its last message below.
            where = DatabaseUtils.concatenateWhere(selection, "thread_id = ?");
            count = mDb.delete("sms", where, args) + deleteMms(where, args);
        } else if (scope.table.equals("pdu")) {
            count = deleteMms(where, args);
        } else if (scope.table.equals("part")) {
            count = deleteParts(where, args);
        } else {
            count = mDb.delete(scope.table, where, args);
        }
        mDb.execSQL(DELETE_EMPTY_THREADS);
        mDb.execSQL(UPDATE_THREADS);
        notifyChange(uri);
        return count;
    }


    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike Android's SMS and MMS providers, which return a MIME
        // type for the URIs they serve.
        return null;
    }


    @Override
    public void shutdown() {
        mDb.close();
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        return openFileHelper(uri, mode);
    }


    private static Scope scope(Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        switch (match) {
            case SMS:
                return new Scope("sms", null);
            case SMS_ID:
                return new Scope("sms", "_id = ?", segments.get(0));
            case SMS_BOX:
                if (SMS_BOXES.indexOf(segments.get(0)) < 1) {
                    break;
                }
                return new Scope("sms", "type = ?", String.valueOf(SMS_BOXES.indexOf(segments.get(0))));
            case MMS:
                return new Scope("pdu", null);
            case MMS_ID:
                return new Scope("pdu", "_id = ?", segments.get(0));
            case MMS_BOX:
                if (MMS_BOXES.indexOf(segments.get(0)) < 1) {
                    break;
                }
                return new Scope("pdu", "msg_box = ?", String.valueOf(MMS_BOXES.indexOf(segments.get(0))));
            case PART:
                return new Scope("part", null);
            case PART_ID:
                return new Scope("part", "_id = ?", segments.get(1));
            case MMS_PART:
                return new Scope("part", "mid = ?", segments.get(0));
            case MMS_ADDR:
                return new Scope("addr", "msg_id = ?", segments.get(0));
            case CONVERSATIONS:
                return new Scope("threads", null);
            case CONVERSATION:
                return new Scope("threads", "_id = ?", segments.get(1));
            case CANONICAL_ADDRESSES:
                return new Scope("canonical_addresses", null);
            case CANONICAL_ADDRESS:
                return new Scope("canonical_addresses", "_id = ?", segments.get(1));
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }


    /**
     * The thread whose recipients are these addresses (compared as phone numbers, or e-mail
     * addresses), created when there is none.
     */
    private long getOrCreateThreadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            ids.add(getOrCreateAddressId(address));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor cursor = mDb.query("threads", new String[] { Threads._ID }, Threads.RECIPIENT_IDS + " = ?",
                new String[] { recipientIds }, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(Threads.RECIPIENT_IDS, recipientIds);
        values.put(Threads.DATE, System.currentTimeMillis());
        values.put(Threads.TYPE, ids.size() > 1 ? Threads.BROADCAST_THREAD : Threads.COMMON_THREAD);
        return mDb.insertOrThrow("threads", null, values);
    }


    private long getOrCreateAddressId(String address) {
        try (Cursor cursor = mDb.query("canonical_addresses", new String[] { "_id", "address" }, null, null,
                null, null, null)) {
            while (cursor.moveToNext()) {
                String known = cursor.getString(1);
                if (Mms.isEmailAddress(address) ? address.equalsIgnoreCase(known)
                        : PhoneNumberUtils.compare(address, known)) {
                    return cursor.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return mDb.insertOrThrow("canonical_addresses", null, values);
    }


    private int deleteMms(String where, String[] args) {
        try (Cursor cursor = mDb.query("pdu", new String[] { Mms._ID }, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                String[] id = { cursor.getString(0) };
                deleteParts("mid = ?", id);
                mDb.delete("addr", "msg_id = ?", id);
            }
        }
        return mDb.delete("pdu", where, args);
    }


    private int deleteParts(String where, String[] args) {
        try (Cursor cursor = mDb.query("part", new String[] { Mms.Part._DATA }, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        return mDb.delete("part", where, args);
    }


    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        context.getContentResolver().notifyChange(MmsSms.CONTENT_URI, null);
    }
}
