/*
 * Holds one SMS as the list and chat screens use it, read from either the system SMS store or the
 * app's database, with plain getters and setters and no checks.
 */
package com.dorsanix.chat;

import java.util.Date;

public class ChatSms {

    /**
     * These match the system SMS type column, where "1" marks received and "2" sent messages;
     * ChatListProvider keeps only rows of these two types and gives every database row OUTGOING.
     */
    public static final String INCOMING = "1";
    public static final String OUTGOING = "2";

    /**
     * Set only for messages read from the app's database, as is _fromSim.
     */
    private String _dbId;
    private String _thread_id;
    private String _contactName;
    private String _contactNumber;
    private String _fromSim;
    private String _content;
    private Date _date;
    private String _type;
    
    public String getDbId()
    {
        return _dbId;
    }

    public String getThreadId()
    {
        return _thread_id;
    }

    public String getContactName()
    {
        return _contactName;
    }

    public String getContactNumber()
    {
        return _contactNumber;
    }

    public String getFromSim()
    {
        return _fromSim;
    }

    public String getContent()
    {
        return _content;
    }

    public Date getDate()
    {
        return _date;
    }
    
    public String getType()
    {
        return _type;
    }
    
    public void setDbId(String id)
    {
        _dbId = id;
    }
    
    public void setThreadId(String thread_id)
    {
        _thread_id = thread_id;
    }
    
    public void setContactName(String name)
    {
       _contactName = name;
    }
    
    public void setContactNumber(String number)
    {
        _contactNumber = number;
    }
    
    public void setFromSim(String number)
    {
        _fromSim = number;
    }
    
    public void setContent(String content)
    {
        _content = content;
    }
    
    public void setDate(Date date)
    {
        _date = date;
    }
    
    public void setType(String type)
    {
        _type = type;
    }
}
