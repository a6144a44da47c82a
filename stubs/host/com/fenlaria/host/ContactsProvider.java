/*
 * Keeps contacts in SQLite tables and views for queries, inserts and batches.
 */
package com.fenlaria.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in an in-memory SQLite database, each raw contact being
 * one contact (same id) whose display_name, has_phone_number and photo_thumb_uri come from its
 * data. Answers Contacts (and Contacts/ID/photo, also as a file), RawContacts, Data and
 * Phone.CONTENT_URI, with the standard column names; inserts into RawContacts and Data work alone
 * or through applyBatch with back references. Each insert, or each batch, is notified once on
 * Contacts.CONTENT_URI (the real provider notifies the authority URI, which Robolectric does not
 * pass on to observers of its descendants).
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
                + " aggregation_mode INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                + " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT,"
                + " data_sync3 TEXT, data_sync4 TEXT)",
        // A contact per raw contact: the name is the structured name's display name (or given and
        // family name), the photo that of its photo row.
        "CREATE VIEW contacts AS SELECT r._id AS _id, 'r' || r._id AS lookup,"
                + " (SELECT IFNULL(data1, TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, ''))) FROM data"
                + " WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/name') AS display_name,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id"
                + " AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
                + " (SELECT _id FROM data WHERE raw_contact_id = r._id"
                + " AND mimetype = 'vnd.android.cursor.item/photo' AND data15 IS NOT NULL) AS photo_id,"
                + " (SELECT 'content://com.android.contacts/contacts/' || r._id || '/photo' FROM data"
                + " WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/photo'"
                + " AND data15 IS NOT NULL) AS photo_thumb_uri,"
                + " r.starred AS starred, r.custom_ringtone AS custom_ringtone,"
                + " r.send_to_voicemail AS send_to_voicemail FROM raw_contacts r WHERE r.deleted = 0",
        "CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup AS lookup,"
                + " c.display_name AS display_name, c.has_phone_number AS has_phone_number,"
                + " c.photo_id AS photo_id, c.photo_thumb_uri AS photo_thumb_uri, c.starred AS starred"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id",
    };

    private SQLiteDatabase mDb;
    private boolean mInBatch;


    @Override
    public boolean onCreate() {
        mDb = Host.openDatabase(getContext(), SCHEMA);
        return true;
    }


    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = "view_data";
        String where = null;
        String[] args = {};
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_PHOTO:
                where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
                args = new String[] { segments.get(1), Photo.CONTENT_ITEM_TYPE };
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                break;
            case PHONES:
                where = Data.MIMETYPE + " = ?";
                args = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(table, projection, DatabaseUtils.concatenateWhere(selection, where),
                DatabaseUtils.appendSelectionArgs(selectionArgs, args), null, null, sortOrder);
    }


    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = mDb.insertOrThrow("raw_contacts", "_id", values);
                // The raw contact is its own contact.
                ContentValues contact = new ContentValues();
                contact.put(RawContacts.CONTACT_ID, id);
                mDb.update("raw_contacts", contact, RawContacts._ID + " = ?", new String[] { String.valueOf(id) });
                break;
            case DATA:
                id = mDb.insertOrThrow("data", "_id", values);
                break;
            default:
                throw new IllegalArgumentException("No insert into " + uri);
        }
        if (!mInBatch) {
            notifyChange();
        }
        return ContentUris.withAppendedId(uri, id);
    }


    /**
     * The stub always throws on update. Android's contacts provider updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No update of " + uri);
    }


    /**
     * The stub always throws on delete. Android's contacts provider deletes the matching rows, or
     * marks raw contacts as deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No delete of " + uri);
    }


    /**
     * The stub gives null for every URI. Android's contacts provider returns the MIME type of each
     * URI it serves, such as Contacts.CONTENT_TYPE for the contacts directory.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Override
    public void shutdown() {
        mDb.close();
    }


    /**
     * Contacts/ID/photo as a file: the thumbnail's bytes.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        if (MATCHER.match(uri) == CONTACT_PHOTO) {
            try (Cursor cursor = query(uri, new String[] { Photo.PHOTO }, null, null, null)) {
                if (cursor.moveToFirst()) {
                    photo = cursor.getBlob(0);
                }
            }
        }
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The photo is written to a cache file named after the contact id and opened read-only. A
        // later read of the same contact overwrites that file.
        File file = new File(getContext().getCacheDir(), "photo-" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }


    /**
     * Like the real provider, one notification for the whole batch.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The flag stops insert from notifying for each operation. The finally block clears it and
        // sends one notification, even when an operation fails.
        mInBatch = true;
        try {
            return super.applyBatch(operations);
        } finally {
            mInBatch = false;
            notifyChange();
        }
    }


    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }
}
