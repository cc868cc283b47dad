/*
 * Runs the app's screens end to end on Robolectric through the Screens helpers. It covers the
 * merged conversation list and opening a chat, an arrived message appearing after the activity
 * resumes, the login status line with wrong and then right credentials, and deleting an app-sent
 * message by long press. Several tests pause and resume the activity after changing state, so that
 * it reads its data again.
 */
package com.dorsanix.diecisms;

import static com.dorsanix.diecisms.Screens.list;
import static com.dorsanix.diecisms.Screens.startApp;
import static com.dorsanix.diecisms.Screens.status;
import static com.dorsanix.diecisms.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.dorsanix.chat.ChatSms;
import com.dorsanix.receiver.SmsState;
import com.dorsanix.sql.DieciSmsDbOperations;
import com.dorsanix.stubs.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void listShowsTheMergedConversationsAndOpensOne() throws Exception {
        MainActivity main = startApp().get();
        ListView chats = list(main, R.id.list_chats);
        assertEquals(3, chats.getAdapter().getCount());
        // Row 0 is the newest conversation.
        assertEquals("Giulia Bianchi", Screens.rowText(chats, 0, R.id.contact_name));

        // Clicking the second row is expected to open the chat for thread 1, with the id passed in
        // the intent under THREAD_ID.
        chats.performItemClick(chats.getAdapter().getView(1, null, chats), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1", open.getStringExtra(ChatActivity.THREAD_ID));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals("Mario Rossi", chat.getTitle().toString());
        assertEquals(3, list(chat, R.id.list_chat).getAdapter().getCount());
    }

    @Test
    public void anArrivedSmsShowsAfterResume() throws Exception {
        ActivityController<MainActivity> app = startApp();
        ContentValues sms = new ContentValues();
        sms.put("address", "3289876543");
        sms.put("body", "Sono arrivata");
        sms.put("date", System.currentTimeMillis());
        sms.put("type", ChatSms.INCOMING);
        app.get().getContentResolver().insert(Uri.parse("content://sms"), sms);
        // The broadcast is expected to raise SmsState's refresh flag, as SmsReceiver does; the
        // message itself is already in the stub store, and waitFor blocks until the flag is seen.
        app.get().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        waitFor(() -> SmsState.getMustRefresh());

        // On resume the list is read again, and the new message, being the newest, takes row 0.
        app.pause().resume();
        assertEquals("Sono arrivata", Screens.rowText(list(app.get(), R.id.list_chats), 0, R.id.last_message_preview));
    }

    @Test
    public void loginShowsTheSimAndSmsLeftOrWrongCredentials() throws Exception {
        PortalServer.start();
        Screens.setCredentials("mario.rossi", "sbagliata");
        ActivityController<MainActivity> app = startApp();
        // Login completes asynchronously, so the status text is polled until the refusal shows.
        waitFor(() -> status(app.get()).equals("Nome utente o password errati"));

        // back from the settings with the right password
        Screens.setCredentials("mario.rossi", "segreta");
        // Resuming logs in again with the new credentials; the status line then shows the current
        // SIM and the ten SMS left.
        app.pause().resume();
        waitFor(() -> status(app.get()).equals("SIM: 3401234567 – SMS rimasti oggi: 10"));
    }

    @Test
    public void longPressDeletesAMessageSentWithTheApp() throws Exception {
        startApp();
        // Uses the static helper of the MainActivity that startApp created; the record joins
        // thread 1 as its newest message.
        DieciSmsDbOperations.insertRecord(MainActivity.dbHelper, "1", "Mario Rossi", "3471234567", "3401234567",
                "inviato dall'app", String.valueOf(System.currentTimeMillis()));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.THREAD_ID, "1")).setup().get();
        // refresh reads the chat again so the inserted record shows: three phone messages plus the
        // app's one make four.
        chat.refresh();
        ListView messages = list(chat, R.id.list_chat);
        assertEquals(4, messages.getAdapter().getCount());

        // Position 3 is the app's record, the last in the chat; the long press returns true and
        // opens a confirm dialog.
        assertTrue(messages.getOnItemLongClickListener().onItemLongClick(messages, null, 3, 3));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run its pending work before the list and database are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(3, list(chat, R.id.list_chat).getAdapter().getCount());
        Cursor cursor = DieciSmsDbOperations.selectAll(MainActivity.dbHelper);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
