/*
 * Tests the chat data layer on Robolectric against a stub phone message store and the app's own
 * database. It covers merging phone threads with app-sent messages into a newest-first list,
 * reading one conversation, deleting an app record, rendering chat and list rows, and closing the
 * cursors used for contact lookups. Setup hands the static list provider its resolver and database
 * before any test reads from it.
 */
package com.dorsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.dorsanix.chat.ChatAdapter;
import com.dorsanix.chat.ChatListAdapter;
import com.dorsanix.chat.ChatListProvider;
import com.dorsanix.chat.ChatProvider;
import com.dorsanix.chat.ChatSms;
import com.dorsanix.diecisms.R;
import com.dorsanix.sql.DieciSmsDbHelper;
import com.dorsanix.sql.DieciSmsDbOperations;
import com.dorsanix.stubs.SmsStoreProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatDataTest {
    private DieciSmsDbHelper db;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Set up before the list provider receives the resolver, so every query in these tests is
        // answered by the stub store.
        SmsStoreProvider.register();
        db = new DieciSmsDbHelper(app);
        ChatListProvider.setContentResolver(app.getContentResolver());
        ChatListProvider.setDbHelper(db);
    }

    /**
     * Parses a minute-precision timestamp in the default time zone into epoch milliseconds; a
     * malformed string throws ParseException.
     */
    static long at(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime();
    }

    /**
     * Builds a message for the adapter tests with the fixed thread id 7, which the list row later
     * shows in its hidden field; a null fromSim stands for a message not sent through the app.
     */
    static ChatSms sms(String type, String date, String content, String fromSim) throws Exception {
        ChatSms sms = new ChatSms();
        sms.setType(type);
        sms.setDate(new Date(at(date)));
        sms.setContent(content);
        sms.setFromSim(fromSim);
        sms.setThreadId("7");
        return sms;
    }

    @Test
    public void listMergesPhoneAndAppMessagesNewestFirst() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // Stored under a random thread id that the phone store cannot know, so the merge must tie
        // it to the phone thread for the same number; its date is the newest here, which puts it
        // first.
        DieciSmsDbOperations.insertRecord(db, uuid, "3405551234", "3405551234", "3400000001",
                "Grazie, lo aspetto", String.valueOf(at("2026-12-17 10:00")));

        List<ChatSms> list = ChatListProvider.getChatList(true);
        List<String> threads = new ArrayList<>();
        for (ChatSms sms : list) threads.add(sms.getThreadId());
        // Newest first: the app message of 17 December puts thread 3 ahead of the phone-only
        // threads 2 and 1.
        assertEquals(Arrays.asList("3", "2", "1"), threads);
        assertEquals("Grazie, lo aspetto", list.get(0).getContent());
        // The expected name is the number itself, since no contact entry is expected for it.
        assertEquals("3405551234", list.get(0).getContactName());
        assertEquals("Giulia Bianchi", list.get(1).getContactName());
        assertEquals("Mario Rossi", list.get(2).getContactName());

        // the UUID thread now has the phone's thread id, in the database too
        Cursor cursor = DieciSmsDbOperations.selectAll(db);
        cursor.moveToFirst();
        assertEquals("3", cursor.getString(cursor.getColumnIndex("thread_id")));
        cursor.close();

        // The phone's message precedes the app record, which keeps the SIM it was sent from; an
        // unknown thread gives an empty list, not null.
        List<ChatSms> chat = ChatProvider.getChat("3");
        assertEquals("Il tuo pacco arriverà domani", chat.get(0).getContent());
        assertEquals("3400000001", chat.get(1).getFromSim());
        assertEquals(0, ChatProvider.getChat("99").size());
    }

    @Test
    public void deleteRemovesOnlyThatRecord() {
        // insertRecord returns the new row id and deleteSms takes it as a string; both rows share
        // thread, number and SIM, so only the id tells them apart.
        long first = DieciSmsDbOperations.insertRecord(db, "1", "Mario Rossi", "3471234567", "3400000001", "uno", "1");
        DieciSmsDbOperations.insertRecord(db, "1", "Mario Rossi", "3471234567", "3400000001", "due", "2");
        DieciSmsDbOperations.deleteSms(db, String.valueOf(first));
        Cursor cursor = DieciSmsDbOperations.selectAll(db);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("due", cursor.getString(cursor.getColumnIndex("content")));
        cursor.close();
    }

    @Test
    public void chatRowsShowDividersAndSimLine() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ChatSms> chat = Arrays.asList(
                sms(ChatSms.INCOMING, "2026-12-14 09:15", "ciao", null),
                sms(ChatSms.OUTGOING, "2026-12-14 09:20", "dal telefono", null),
                sms(ChatSms.OUTGOING, "2026-12-15 08:00", "con l'app", "3400000001"));
        ChatAdapter adapter = new ChatAdapter(activity, chat);
        View[] rows = {adapter.getView(0, null, null), adapter.getView(1, null, null), adapter.getView(2, null, null)};

        int[] dividers = new int[3];
        for (int i = 0; i < 3; i++) dividers[i] = rows[i].findViewById(R.id.rl_chat_row_date_divider).getVisibility();
        // The divider shows on the first row and wherever the day changes: rows 0 and 1 share 14
        // December and row 2 falls on the 15th, giving VISIBLE, GONE, VISIBLE.
        assertEquals(Arrays.toString(new int[]{View.VISIBLE, View.GONE, View.VISIBLE}), Arrays.toString(dividers));
        assertEquals("15.12.2026", text(rows[2], R.id.txt_divider_date));
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.ll_chat_row_sms_content_in).getVisibility());
        assertEquals(View.GONE, rows[0].findViewById(R.id.ll_chat_row_sms_content_out).getVisibility());
        // The sent-with line stays hidden for an outgoing message without a SIM; for one with a
        // SIM it prints that SIM on a second line.
        assertEquals(View.GONE, rows[1].findViewById(R.id.txt_chat_row_sent_with_diecisms).getVisibility());
        assertEquals("inviato con 10 SMS +\nsim: 3400000001", text(rows[2], R.id.txt_chat_row_sent_with_diecisms));

        ChatListAdapter listAdapter = new ChatListAdapter(activity, Arrays.asList(
                sms(ChatSms.INCOMING, "2026-12-14 09:15", "Hai visto il messaggio della prof? Domani", null)));
        View row = listAdapter.getView(0, null, null);
        // The preview keeps the first 30 characters, ending at the p of prof, and appends three
        // dots.
        assertEquals("Hai visto il messaggio della p...", text(row, R.id.last_message_preview));
        assertEquals("7", text(row, R.id.hdn_thread_id));
    }

    @Test
    public void nameLookupClosesItsCursor() {
        // Installs the cursor-keeping stub under the contacts authority, so both lookups go
        // through it and their cursors can be checked afterwards.
        Robolectric.setupContentProvider(KeptCursorsContacts.class, ContactsContract.AUTHORITY);
        assertEquals("Mario Rossi", ChatListProvider.getNameFromNumber("3471234567"));
        assertEquals("3409999999", ChatListProvider.getNameFromNumber("3409999999"));
        assertEquals(2, KeptCursorsContacts.given.size());
        for (Cursor cursor : KeptCursorsContacts.given) assertTrue(cursor.isClosed());
    }

    /** The address book, keeping each cursor it hands out. */
    public static class KeptCursorsContacts extends SmsStoreProvider {
        /**
         * Static, so the test can reach the cursors after the provider instance has handed them
         * out.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            given.add(cursor);
            return cursor;
        }
    }

    /**
     * Reads a view's text by id; it throws ClassCastException if the view is not a TextView and
     * NullPointerException if the row lacks the id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
