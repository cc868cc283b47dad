/*
 * Renders one conversation as a list of chat rows, one per ChatSms in the list it is given, which
 * it expects to be in date order. Each row shows its message in either the incoming or the
 * outgoing bubble, with its time, and puts a day divider above it when it is the first row or
 * falls on a different calendar day from the row before. Outgoing rows that carry a SIM value also
 * show a sent-with label naming that SIM.
 */
package com.dorsanix.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsanix.diecisms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
    
    private Activity _activity;
    private List<ChatSms> _data;
    private static LayoutInflater _inflater = null;

    public ChatAdapter(Activity activity, List<ChatSms> chatList) {
        _activity = activity;
        _data = chatList;
        _inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return _data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through convertView, so every view whose visibility depends on the message
     * is set again on each call; otherwise a reused row would keep the divider or bubble of the
     * message it showed before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = _inflater.inflate(R.layout.chat_row, null);
        }
        
        RelativeLayout rlChatRowDateDivider = (RelativeLayout) vi.findViewById(R.id.rl_chat_row_date_divider);
        rlChatRowDateDivider.setVisibility(View.GONE);

        LinearLayout llSmsContentIn = (LinearLayout) vi.findViewById(R.id.ll_chat_row_sms_content_in);
        LinearLayout llSmsContentOut = (LinearLayout) vi.findViewById(R.id.ll_chat_row_sms_content_out);
        TextView txtSmsContentIn = (TextView) vi.findViewById(R.id.txt_chat_row_sms_content_in);
        TextView txtSmsContentOut = (TextView) vi.findViewById(R.id.txt_chat_row_sms_content_out);
        TextView txtSmsDateIn = (TextView) vi.findViewById(R.id.txt_chat_row_date_in);
        TextView txtSmsDateOut = (TextView) vi.findViewById(R.id.txt_chat_row_date_out);
        TextView txtSentWithDieciSms = (TextView) vi.findViewById(R.id.txt_chat_row_sent_with_diecisms);

        TextView txtDividerDate = (TextView) vi.findViewById(R.id.txt_divider_date);       
        
        ChatSms sms = _data.get(position);

        // The first row always gets a divider, and later rows compare with the previous message:
        // 23:59 on one day and 00:01 the next format to different yyyyMMdd strings, so the divider
        // appears with the newer date.
        if (position == 0)
        {
        	rlChatRowDateDivider.setVisibility(View.VISIBLE);
            txtDividerDate.setText(getDisplayDateForDivider(sms.getDate()));
        }
        else
        {
        	ChatSms previousSms = _data.get(position-1);
        	if (isSameDay(previousSms.getDate(), sms.getDate()))
        	{
                rlChatRowDateDivider.setVisibility(View.GONE);
        	}
        	else
        	{
        		rlChatRowDateDivider.setVisibility(View.VISIBLE);
            	txtDividerDate.setText(getDisplayDateForDivider(sms.getDate()));
        	}
        }
        
        // Any type other than INCOMING is drawn as outgoing.
        if (sms.getType().equals(ChatSms.INCOMING))
        {
            txtSmsDateIn.setText(getDisplayTime(sms.getDate()));
            txtSmsContentIn.setText(sms.getContent());
            
            llSmsContentIn.setVisibility(View.VISIBLE);
            llSmsContentOut.setVisibility(View.GONE);
        }
        else
        {
            txtSmsDateOut.setText(getDisplayTime(sms.getDate()));
            txtSmsContentOut.setText(sms.getContent());

            llSmsContentOut.setVisibility(View.VISIBLE);
            llSmsContentIn.setVisibility(View.GONE);
            
            String sim = sms.getFromSim();
            // A null or empty SIM value hides the label, so outgoing rows read from the system SMS
            // store, which never get fromSim set, show no label.
            if (sim != null && !sim.isEmpty())
            {
            	txtSentWithDieciSms.setText("inviato con 10 SMS +\nsim: " + sms.getFromSim());
            	txtSentWithDieciSms.setVisibility(View.VISIBLE);
            }
            else
            	txtSentWithDieciSms.setVisibility(View.GONE);
        }

        
        return vi;
    }

    private String getDisplayTime(Date date)
    {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("HH.mm");
        return DATE_FORMAT.format(date);
    }

    private String getDisplayDateForDivider(Date date)
    {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("dd.MM.yyyy");
        return DATE_FORMAT.format(date);
    }
    
    /**
     * Compares calendar days by formatting both dates as yyyyMMdd in the default time zone and
     * comparing the strings, so any two times on the same local day match.
     */
    private boolean isSameDay (Date d1, Date d2)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(d1).equals(fmt.format(d2));
    }


}
