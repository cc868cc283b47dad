/*
 * Returns the messages of one thread from the map built by ChatListProvider.getChatList, sorted
 * oldest first. Before that map exists, or for an unknown or empty thread, it returns a new empty
 * list.
 */
package com.dorsanix.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatProvider {

    public static List<ChatSms> getChat(String threadId)
    {
    	HashMap<String, ArrayList<ChatSms>> threadsMap = ChatListProvider.getThreadMap();
    	
    	List<ChatSms> thread;
        if (threadsMap == null)
        {
        	 thread = new ArrayList<ChatSms>();
        }
        else
        {
	       thread = threadsMap.get(threadId);
	       if (thread != null && thread.size() != 0)
	       {
	    	   // Sorts the shared list inside the map in place, so the order persists there; when
	    	   // sms1 is after sms2 the comparator returns 1, putting earlier messages first.
	    	   Collections.sort(thread, new Comparator<ChatSms>() {
	               public int compare(ChatSms sms1, ChatSms sms2) {
	                   Date d1 = sms1.getDate();
	                   Date d2 = sms2.getDate();
	                   return (d1.equals(d2) ? 0 : (d1.after(d2) ? 1 : (d2.after(d1) ? -1 : 0)));
	               }
	           });
	       }
	       else
	       {
	            thread = new ArrayList<ChatSms>();
	       }
        }
        
        return thread;
    }

}
