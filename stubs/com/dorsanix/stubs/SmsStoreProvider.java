/*
 * Stand-in for the phone's SMS store (content://sms) and address book
 * (ContactsContract.PhoneLookup): the device is the host here. It answers the columns the app
 * reads, from the data file stubs/sms-store.txt, and takes new rows as an SMS app would.
 * register() sets it up in Robolectric under both authorities.
 */
package com.dorsanix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Serves every query from in-memory rows read from a text file, giving all SMS columns, or only
 * the display name for contacts, whatever the projection, selection, selectionArgs or sortOrder,
 * while the Android SMS and contacts providers filter, project and sort by them.
 */
public class SmsStoreProvider extends ContentProvider {
    static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "body", "date", "type", "protocol"};

    private final List<Object[]> sms = new ArrayList<>();
    private final Map<String, String> contacts = new LinkedHashMap<>();

    /** Registers the store for content://sms and for the contacts authority; returns the SMS one. */
    public static SmsStoreProvider register() {
        Robolectric.setupContentProvider(SmsStoreProvider.class, ContactsContract.AUTHORITY);
        return Robolectric.setupContentProvider(SmsStoreProvider.class, "sms");
    }

    public static File dataDir() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    @Override
    public boolean onCreate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (String line : Files.readAllLines(new File(dataDir(), "sms-store.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (f[0].equals("contact")) {
                    contacts.put(f[1], f[2]);
                } else if (f[0].equals("sms")) {
                    sms.add(new Object[]{f[1], f[2], f[3], f[6], format.parse(f[5]).getTime(), f[4], "0"});
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the SMS store's data", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup.DISPLAY_NAME});
            for (Map.Entry<String, String> contact : contacts.entrySet()) {
                if (PhoneNumberUtils.compare(contact.getKey(), uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{contact.getValue()});
                    break;
                }
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(SMS_COLUMNS);
        for (Object[] row : sms) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Stores a message as the phone's SMS app would; thread, id and protocol are filled in. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String address = values.getAsString("address");
        String threadId = null;
        int lastThread = 0;
        for (Object[] row : sms) {
            lastThread = Math.max(lastThread, Integer.parseInt((String) row[1]));
            if (PhoneNumberUtils.compare((String) row[2], address)) {
                threadId = (String) row[1];
            }
        }
        threadId = threadId != null ? threadId : String.valueOf(lastThread + 1);
        String id = String.valueOf(sms.size() + 1);
        sms.add(new Object[]{id, threadId, address, values.getAsString("body"), values.getAsLong("date"),
                values.getAsString("type"), "0"});
        return Uri.withAppendedPath(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, unlike the Android SMS provider, which removes the matching
     * messages; update likewise changes nothing here.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
