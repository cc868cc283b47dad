/*
 * Renders the conversation list with one row per ChatSms, each standing for the latest message of
 * a thread. A row shows the contact name, a shortened preview and the date, and keeps the thread
 * id in a hidden field, and every field is refilled on each getView call so recycled rows show the
 * right thread.
 */
package com.dorsanix.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsanix.diecisms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {
    
    private Activity activity;
    private List<ChatSms> data;
    private static LayoutInflater inflater = null;

    public ChatListAdapter(Activity a, List<ChatSms> chatList) {
        activity = a;
        data = chatList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.chat_list_row, null);
        }

        TextView name = (TextView) vi.findViewById(R.id.contact_name);
        TextView lastMessagePreview = (TextView) vi.findViewById(R.id.last_message_preview);
        TextView time = (TextView) vi.findViewById(R.id.time);
        // hdn_thread_id holds the thread id as text, so the row itself carries the key of its
        // conversation.
        TextView hdnThreadId = (TextView) vi.findViewById(R.id.hdn_thread_id);

        ChatSms sms = data.get(position);
        name.setText(sms.getContactName());
        // Content longer than 30 characters is cut to its first 30 and followed by "...", so a
        // 45-character message shows 33 characters, while content of exactly 30 is shown whole.
        lastMessagePreview.setText(sms.getContent().length() > 30 ? 
        		sms.getContent().substring(0, 30) + "..." : sms.getContent());
        time.setText(getDisplayDate(sms.getDate()));
        hdnThreadId.setText(sms.getThreadId());
        
        return vi;
    }
    
    private String getDisplayDate(Date date)
    {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("dd.MM.yyyy");
        return DATE_FORMAT.format(date);
    }
}
