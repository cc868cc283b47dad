/*
 * Shows one SMS thread, read through ChatProvider by the thread id that MainActivity puts in the
 * intent, and lets the user reply or delete messages. _chat is reloaded and the list adapter is
 * rebuilt in showChat after each change: after a send through SmsSender's callback, and after a
 * delete through refresh. A reply always goes to the number of the first message in the thread, so
 * the send button does nothing when the thread is empty.
 */
package com.dorsanix.diecisms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsanix.chat.ChatAdapter;
import com.dorsanix.chat.ChatListProvider;
import com.dorsanix.chat.ChatProvider;
import com.dorsanix.chat.ChatSms;
import com.dorsanix.sql.DieciSmsDbOperations;

import java.util.List;

/**
 * One conversation, oldest message first. A long press on a message sent with the app deletes it.
 */
public class ChatActivity extends Activity {

    /**
     * Intent extra key whose String value is the thread id. MainActivity fills it from the hidden
     * thread id view of the row that was tapped.
     */
    public static final String THREAD_ID = "thread_id";

    private String _threadId;
    /**
     * Positions in _list are indices into this list, because showChat builds the adapter on this
     * same list.
     */
    private List<ChatSms> _chat;
    private ListView _list;
    SmsSender sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        _threadId = getIntent().getStringExtra(THREAD_ID);
        _list = (ListView) findViewById(R.id.list_chat);
        _list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so that the dialog's button listener can still use this message
                // after the long press has returned.
                final ChatSms sms = _chat.get(position);
                // only the messages sent with the app have a database id
                if (sms.getDbId() == null) {
                    // Returning false leaves the long press unhandled, so a message that has no
                    // database id gets no dialog.
                    return false;
                }
                new AlertDialog.Builder(ChatActivity.this)
                        .setMessage(R.string.delete_question)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the id captured when the dialog was built. refresh
                                // then reloads both the conversation list and this thread.
                                DieciSmsDbOperations.deleteSms(MainActivity.dbHelper, sms.getDbId());
                                refresh();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            }
        });
        final EditText reply = (EditText) findViewById(R.id.edt_reply);
        // Runs after a successful send. It clears the reply box and reloads the thread so that the
        // stored message shows.
        sender = new SmsSender(this, new Runnable() {
            public void run() {
                reply.setText("");
                showChat();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The recipient is the first message's contact number. An empty thread has no
                // number to send to, so the tap is ignored.
                if (!_chat.isEmpty()) {
                    sender.send(_chat.get(0).getContactNumber(), reply.getText().toString());
                }
            }
        });
        showChat();
    }

    /** Reloads the list of conversations, then this one. */
    void refresh() {
        // Forced reload so the conversation list reflects the deletion. The returned list is not
        // used here.
        ChatListProvider.getChatList(true);
        showChat();
    }

    private void showChat() {
        _chat = ChatProvider.getChat(_threadId);
        if (!_chat.isEmpty()) {
            // The title is set only when the thread has at least one message. Otherwise the
            // activity keeps its current title.
            setTitle(ChatListProvider.getNameFromNumber(_chat.get(0).getContactNumber()));
        }
        // A fresh adapter is set on every reload rather than updating the old one, so the rows
        // always match the new _chat.
        _list.setAdapter(new ChatAdapter(this, _chat));
    }
}
