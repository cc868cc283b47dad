/*
 * Builds the conversation list and the per-thread message lists by merging messages read from the
 * system SMS content provider with outgoing messages kept in the app's own database. All state
 * lives in static fields, so setContentResolver and setDbHelper must be called before getChatList,
 * and getChatList must have run before getThreadMap, lookupThreadId or ChatProvider can see any
 * threads. getChatList calls getLast, which reads both sources into per-thread lists, rewrites
 * database threads keyed by a random UUID to the matching system thread id, merges the lists into
 * _threadsMap and picks the latest message of each thread; insertNames then fills contact names
 * and the result is sorted newest first.
 */
package com.dorsanix.chat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import com.dorsanix.logging.Logger;
import com.dorsanix.sql.DieciSmsDbHelper;
import com.dorsanix.sql.DieciSmsDbOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatListProvider {

   /**
    * _contentResolver serves both the SMS query and the contact lookups, while _dbHelper is only
    * passed on to DieciSmsDbOperations.
    */
   private static ContentResolver _contentResolver;
   private static DieciSmsDbHelper _dbHelper;
   /**
    * Cached result of getChatList, replaced only when a rebuild finds at least one thread.
    */
   private static List<ChatSms> _chatList;
   /**
    * Per-thread message lists keyed by thread id: _threadsDbMap from the database,
    * _threadsAndroidMap from the system store, and _threadsMap their union; getLast rebuilds all
    * three on each call.
    */
   private static HashMap<String, ArrayList<ChatSms>> _threadsDbMap;
   private static HashMap<String, ArrayList<ChatSms>> _threadsAndroidMap;
   private static HashMap<String, ArrayList<ChatSms>> _threadsMap;
   
   public static void setDbHelper(DieciSmsDbHelper dbHelper)
   {
       _dbHelper = dbHelper;
   }

   public static void setContentResolver(ContentResolver contentResolver) 
   {
       _contentResolver = contentResolver;
   }
   
   public static HashMap<String, ArrayList<ChatSms>> getThreadMap()
   {
	   return _threadsMap;
   }
   
   public static List<ChatSms> getChatList(boolean force)
   {
       if (force || _chatList == null)
       {
           HashMap<String, ChatSms> chatList = getLast();
           // An empty merge returns a fresh list without touching the cache, so a forced call that
           // finds nothing leaves the previous _chatList in place, and a first call that finds
           // nothing is repeated on the next call.
           if (chatList.size() == 0)
           {
        	   return new ArrayList<ChatSms>();
           }
           _chatList = new ArrayList<ChatSms>(chatList.values());
           _chatList = insertNames(_chatList);
           // Orders newest first: when sms1 is dated after sms2 the comparator returns -1, so a
           // thread last active today sorts above one last active yesterday.
           Collections.sort(_chatList, new Comparator<ChatSms>() {
               public int compare(ChatSms sms1, ChatSms sms2) {
                   Date d1 = sms1.getDate();
                   Date d2 = sms2.getDate();
                   return (d1.equals(d2) ? 0 : (d1.after(d2) ? -1 : (d2.after(d1) ? 1 : 0)));
               }
           });
       }
       return _chatList;
   }

   /**
    * Returns one ChatSms per thread id, the latest one found in either source. The calls must run
    * in this order: reading the system store fills _threadsAndroidMap, the first database read
    * fills _threadsDbMap, attemptUUIDtoThreadId needs both, and only after it has run are the
    * database maps read again and the full lists merged.
    */
   private static HashMap<String, ChatSms> getLast()
   {
	   _threadsMap = new HashMap<String, ArrayList<ChatSms>>();
       HashMap<String, ChatSms> outputList = new HashMap<String, ChatSms>();
       HashMap<String, ChatSms> androidChatListMap = getChatListFromAndroid();
       HashMap<String, ChatSms> dbChatListMap = getChatListFromDb();

       // confusione uuids
       // ======================================================
       // aggiorno i thread_id con uuid nel database con i thread_id di android
       // corrispondenti per lo stesso numero posseduti dal provider di android
       attemptUUIDtoThreadId();
       // rilettura del database, che ora ha i thread_id di android
       dbChatListMap = getChatListFromDb();
       // ======================================================

       // merging delle conversazioni
       // ======================================================
       mergeAndroidAndDbThreadsMaps();
       // ======================================================
       
         
       // la veriabile androidChatListMap contiene la lista delle ultime
       // conversazioni android
       // foreach entry di key/value
       // mi scorro le ultime conversazioni da database
       // se il thread_id della conversazione android è presente nel database
       //  ed è piu vecchia
       // se il thread_id non è presente
       // ok, la carico
       for (Map.Entry<String, ChatSms> androidEntry : androidChatListMap.entrySet())
       {
           String androidThreadId = androidEntry.getKey();
           ChatSms androidChatSms = androidEntry.getValue();
           // A thread present in both sources goes to the output only from the side whose latest
           // message is strictly newer; when the system copy wins, the database entry is dropped
           // from dbChatListMap.
           if (dbChatListMap.containsKey(androidThreadId))
           {
               ChatSms dbChatSms = dbChatListMap.get(androidThreadId);
               if (androidChatSms.getDate().after(dbChatSms.getDate()))
               {
                   dbChatListMap.remove(androidThreadId);
                   outputList.put(androidThreadId, androidChatSms);
               }
           }
           else
           {
               outputList.put(androidThreadId, androidChatSms);
           }
       }

       // Database threads with no system counterpart are always added; for a shared id, a database
       // message at 10:05 against a system message at 10:00 makes the database message the one
       // kept.
       for (Map.Entry<String, ChatSms> dbEntry : dbChatListMap.entrySet())
       {
           String dbThreadId = dbEntry.getKey();
           ChatSms dbChatSms = dbEntry.getValue();
           if (androidChatListMap.containsKey(dbThreadId))
           {
               ChatSms androidChatSms = androidChatListMap.get(dbThreadId);
               if (dbChatSms.getDate().after(androidChatSms.getDate()))
               {
                   androidChatListMap.remove(dbThreadId);
                   outputList.put(dbThreadId, dbChatSms);
               }
           }
           else
           {
               outputList.put(dbThreadId, dbChatSms);
           }
       }

       return outputList;
   }

   private static HashMap<String, ChatSms> getChatListFromAndroid()
   {
       _threadsAndroidMap = new HashMap<String, ArrayList<ChatSms>>();
       HashMap<String, ChatSms> chatListMap = new HashMap<String, ChatSms>();
       ChatSms sms;
       Cursor cursor = _contentResolver.query(Uri.parse("content://sms"), null, null, null, null);
       
       if (cursor.getCount() > 0)
       {
           cursor.moveToFirst();
           for (int i = 0; i < cursor.getCount(); i++)
           {
               sms = new ChatSms();
               String protocol = cursor.getString(cursor.getColumnIndex("protocol"));
               String type = cursor.getString(cursor.getColumnIndex("type"));
               
               if (protocol == null || !protocol.equals("1"))
               {
                   if (type.equals(ChatSms.INCOMING) || type.equals(ChatSms.OUTGOING))
                   {
                       // id univoco per la conversazione: thread_id
                       String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                       String number = cursor.getString(cursor.getColumnIndex("address"));
                       String body = cursor.getString(cursor.getColumnIndex("body"));
                       String msDate = cursor.getString(cursor.getColumnIndex("date"));

                       sms.setThreadId(threadId);
                       sms.setType(type);
                       sms.setContent(body);
                       // The date column is epoch milliseconds as text; see getMeaningfullDate.
                       sms.setDate(getMeaningfullDate(msDate));

                       // il contact name serve solo per la visualizzazione
                       sms.setContactNumber(number);

                       // contengo una singola conversazione per threadId
                       if (!chatListMap.containsKey(threadId))
                       {
                           chatListMap.put(threadId, sms);
                       }
                       else
                       {
                           // A later message replaces the stored one; an equal date keeps the one
                           // met first.
                           if (sms.getDate().after(chatListMap.get(threadId).getDate()))
                           {
                               chatListMap.remove(threadId);
                               chatListMap.put(threadId, sms);
                           }
                       }
                       
                       // Every kept message goes into the thread list, not only the latest, and a
                       // thread's list is created on its first message.
                       if (!_threadsAndroidMap.containsKey(threadId))
                       {
                           _threadsAndroidMap.put(threadId, new ArrayList<ChatSms>());
                       }
                       
                       ArrayList<ChatSms> tempList = _threadsAndroidMap.get(threadId); 
                       tempList.add(sms);
                   }
               }
               // The cursor is advanced on every pass, skipped rows included, so the loop visits
               // each row once.
               cursor.moveToNext();
           }
       }
       if (cursor != null && !cursor.isClosed())
       {
           cursor.close();
       }

       return chatListMap;
   }
    
   /**
    * Reads every saved row through DieciSmsDbOperations.selectAll into the same two shapes as
    * getChatListFromAndroid: each row becomes a ChatSms carrying its database id, contact name and
    * fromSim, appended to _threadsDbMap under its thread_id, and the returned map holds the latest
    * message per thread_id. Each call replaces _threadsDbMap.
    */
   private static HashMap<String, ChatSms> getChatListFromDb()
   {
       _threadsDbMap = new HashMap<String, ArrayList<ChatSms>>();
       HashMap<String, ChatSms> chatListMap = new HashMap<String, ChatSms>();
       ChatSms sms;
       String id = "";
       String threadId = "";
       String number = "";
       String name = "";
       String content = "";
       String msDate = "";
       String fromSim = "";
       Cursor cursor = DieciSmsDbOperations.selectAll(_dbHelper);
       
       if (cursor.getCount() > 0)
       {
           cursor.moveToFirst();
           for (int i = 0; i < cursor.getCount(); i++)
           {
               sms = new ChatSms();

               id = cursor.getString(cursor.getColumnIndex("_id"));
               threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
               number = cursor.getString(cursor.getColumnIndex("contactNumber"));
               name = cursor.getString(cursor.getColumnIndex("contactName"));
               fromSim = cursor.getString(cursor.getColumnIndex("fromSim"));
               content = cursor.getString(cursor.getColumnIndex("content"));
               msDate = cursor.getString(cursor.getColumnIndex("date"));

               sms.setDbId(id);
               sms.setThreadId(threadId);
               // No type is read from the database, so every row here is treated as a sent
               // message.
               sms.setType(ChatSms.OUTGOING);
               sms.setContactNumber(number);
               sms.setContactName(name);
               sms.setFromSim(fromSim);
               sms.setContent(content);
               sms.setDate(getMeaningfullDate(msDate));

               // contengo una singola conversazione per threadId
               if (!chatListMap.containsKey(threadId))
               {
                   chatListMap.put(threadId, sms);
               }
               else
               {
                   if (sms.getDate().after(chatListMap.get(threadId).getDate()))
                   {
                       chatListMap.remove(threadId);
                       chatListMap.put(threadId, sms);
                   }
               }
               
               if (!_threadsDbMap.containsKey(threadId))
               {
                   _threadsDbMap.put(threadId, new ArrayList<ChatSms>());
               }
               
               ArrayList<ChatSms> tempList = _threadsDbMap.get(threadId); 
               tempList.add(sms);

               cursor.moveToNext();
           }
       }
       
       if (cursor != null && !cursor.isClosed())
       {
           cursor.close();
       }

       return chatListMap;
   }

   /**
    * Looks up a display name for each entry's contact number through PhoneLookup and stores it on
    * the ChatSms, overwriting any name from the database; with no match, a null cursor or a
    * failing query the number itself becomes the name. The same list is returned, changed in
    * place.
    */
   private static List<ChatSms> insertNames(List<ChatSms> list)
   {
       String number;
       Uri uri;
       String[] PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME };
       for (ChatSms chatSms : list)
       {
           number = chatSms.getContactNumber();
           // The number is URI-encoded before being appended as the filter path, so characters
           // such as '+' or '#' stay part of the number.
           uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

           Cursor contactCursor = null;
           try
           {
               contactCursor = _contentResolver.query(uri, PROJECTION, null, null, null);
               if (contactCursor != null && contactCursor.moveToFirst())
               {
                   chatSms.setContactName(contactCursor.getString(contactCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
               }
               else
               {
            	   // utilizzo questo come nome se non sono riuscito a ricavare un nome
                   chatSms.setContactName(number);
               }
           }
           catch (Exception ex)
           {
               Logger.add("ChatListProvider.insertNames exception catched: " + ex.getMessage());
               chatSms.setContactName(number);
           }
           // Closed after the try block so the cursor is released whether the lookup matched,
           // missed or threw.
           if (contactCursor != null && !contactCursor.isClosed())
           {
        	   contactCursor.close();
           }
       }
       return list;
   }
   
   /**
    * Unlike insertNames, this lets query exceptions propagate.
    */
   public static String getNameFromNumber(String number)
   {
       String[] PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME };
       Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
       Cursor contactCursor = _contentResolver.query(uri, PROJECTION, null, null, null);
       
       // Returns the first matching contact's display name; with no match the number passed in is
       // returned, so callers get something to show.
       if (contactCursor != null && contactCursor.moveToFirst())
       {
           String name = contactCursor.getString(contactCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
           contactCursor.close();
           return name;
       }
       else
       {
           if (contactCursor != null)
           {
        	   contactCursor.close();
           }
    	   return number;
       }
       
       
   }
   
   /**
    * Parses epoch milliseconds: "1000" gives one second after the Unix epoch, while text that is
    * not a whole number, null included, throws NumberFormatException, which propagates out of
    * getChatList.
    */
   private static Date getMeaningfullDate(String milliseconds)
   {
       return new Date(Long.parseLong(milliseconds));
   }
   
   /**
    * Returns the id of the first thread in _threadsMap, in HashMap iteration order, whose first
    * message's number matches by PhoneNumberUtils.compare. With no match it returns a fresh random
    * UUID, a key of the shape attemptUUIDtoThreadId treats as a candidate for rewriting.
    * getChatList must have run first so that _threadsMap is set.
    */
   public static String lookupThreadId(String number)
   {
       for (Map.Entry<String, ArrayList<ChatSms>> entry : _threadsMap.entrySet())
       {
    	   String threadId = entry.getKey();
           // Every list holds at least one message, since lists are created only when a message is
           // added, so get(0) has an element.
           String threadNumber = entry.getValue().get(0).getContactNumber();
    	   
		   if (PhoneNumberUtils.compare(number, threadNumber))
		   {
			   return threadId;
		   }
       }
       return UUID.randomUUID().toString();
   }
   
   /**
    * Rekeys database threads whose id is a UUID to the id of the first system thread, in HashMap
    * order, whose first message's number matches by PhoneNumberUtils.compare, and passes each pair
    * to DieciSmsDbOperations.uuidToThreadId. Matches are collected first and applied in a second
    * loop because removing and inserting keys in _threadsDbMap while iterating its entry set would
    * throw ConcurrentModificationException.
    */
   private static void attemptUUIDtoThreadId()
   {   
       HashMap<String, String> uuidThreadIdMap = new HashMap<String, String>();
       for (Map.Entry<String, ArrayList<ChatSms>> dbEntry : _threadsDbMap.entrySet())
       {
           String uuid = dbEntry.getKey();
           if (isUUID(uuid))
           {
               String dbNumber = dbEntry.getValue().get(0).getContactNumber();
               for (Map.Entry<String, ArrayList<ChatSms>> androidEntry : _threadsAndroidMap.entrySet())
               {
                   String androidNumber = androidEntry.getValue().get(0).getContactNumber();
                   if (PhoneNumberUtils.compare(dbNumber, androidNumber))
                   {
                       if (!uuidThreadIdMap.containsKey(uuid))
                       {
                           uuidThreadIdMap.put(uuid, androidEntry.getKey());
                           break;
                       }
                   }
               }
           }
       }
       if (uuidThreadIdMap.size() != 0)
       {
           for (Map.Entry<String, String> uuidEntry : uuidThreadIdMap.entrySet())
           {
               String uuid = uuidEntry.getKey();
               String threadId = uuidEntry.getValue();
               // The ChatSms objects in the moved list still hold the UUID as their thread id;
               // getLast reads the database again afterwards.
               ArrayList<ChatSms> tempList = _threadsDbMap.get(uuid);
               _threadsDbMap.remove(uuid);
               _threadsDbMap.put(threadId, tempList);
               DieciSmsDbOperations.uuidToThreadId(_dbHelper, uuid, threadId);
           }
       }
   }
   
   /**
    * Copies every system thread into _threadsMap, then adds the database threads: a new id gets
    * the database list, and a shared id has the database messages appended to the system list.
    * Because the system list object is stored rather than copied, the append also shows in
    * _threadsAndroidMap. Lists are not sorted here; ChatProvider.getChat sorts a thread when it is
    * requested.
    */
   private static void mergeAndroidAndDbThreadsMaps()
   {
	   for (Map.Entry<String, ArrayList<ChatSms>> androidEntry : _threadsAndroidMap.entrySet())
       {
           String threadId = androidEntry.getKey();
		   ArrayList<ChatSms> androidChatList = androidEntry.getValue();
           _threadsMap.put(threadId, androidChatList);
       }
       for (Map.Entry<String, ArrayList<ChatSms>> dbEntry : _threadsDbMap.entrySet())
       {
           String threadId = dbEntry.getKey();
           ArrayList<ChatSms> dbChatList = dbEntry.getValue();
           if (!_threadsMap.containsKey(threadId))
           {
        	   _threadsMap.put(threadId, dbChatList);
           }
           else
           {
               _threadsMap.get(threadId).addAll(dbChatList);
           }
       }
   }

   /**
    * Collects one "Column: name" line per column of the cursor into a buffer.
    */
   private static void readColumnNames(Cursor cursor)
   {
       // ispezionare tutte le colonne
       StringBuffer info = new StringBuffer();
       for (int j = 0; j < cursor.getColumnCount(); j++)
       {
           info.append("Column: " + cursor.getColumnName(j) + " \n");
       }
       info.toString();

   }

   /**
    * Builds a text dump of the current row, one tab-separated name/value line for each listed
    * system SMS column; getColumnIndex gives -1 for a column the cursor lacks, so every listed
    * column has to exist.
    */
   private static void readColumnValues(Cursor cursor)
   {

       String id = "_id" + "\t" + cursor.getString(cursor.getColumnIndex("_id")) + "\n";
       String threadId = "thread_id" + "\t" + cursor.getString(cursor.getColumnIndex("thread_id")) + "\n";
       String address = "address" + "\t" + cursor.getString(cursor.getColumnIndex("address")) + "\n";
       String person = "person" + "\t" + cursor.getString(cursor.getColumnIndex("person")) + "\n";
       String date = "date" + "\t" + cursor.getString(cursor.getColumnIndex("date")) + "\n";
       String dateSent = "date_sent" + "\t" + cursor.getString(cursor.getColumnIndex("date_sent")) + "\n";
       String protocol = "protocol" + "\t" + cursor.getString(cursor.getColumnIndex("protocol")) + "\n";
       String read = "read" + "\t" + cursor.getString(cursor.getColumnIndex("read")) + "\n";
       String status = "status" + "\t" + cursor.getString(cursor.getColumnIndex("status")) + "\n";
       String type = "type" + "\t" + cursor.getString(cursor.getColumnIndex("type")) + "\n"; //si: 1 = in, 2 = out 
       String replyPathPresent = "reply_path_present" + "\t" + cursor.getString(cursor.getColumnIndex("reply_path_present")) + "\n";
       String subject = "subject" + "\t" + cursor.getString(cursor.getColumnIndex("subject")) + "\n";
       String body = "body" + "\t" + cursor.getString(cursor.getColumnIndex("body")) + "\n";
       String serviceCenter = "service_center" + "\t" + cursor.getString(cursor.getColumnIndex("service_center")) + "\n";
       String locked = "locked" + "\t" + cursor.getString(cursor.getColumnIndex("locked")) + "\n";
       String errorCode = "error_code" + "\t" + cursor.getString(cursor.getColumnIndex("error_code")) + "\n";
       String seen = "seen" + "\t" + cursor.getString(cursor.getColumnIndex("seen")) + "\n";
       String deletable = "deletable" + "\t" + cursor.getString(cursor.getColumnIndex("deletable")) + "\n";
       String hidden = "hidden" + "\t" + cursor.getString(cursor.getColumnIndex("hidden")) + "\n";
       String groupId = "group_id" + "\t" + cursor.getString(cursor.getColumnIndex("group_id")) + "\n";
       String groupType = "group_type" + "\t" + cursor.getString(cursor.getColumnIndex("group_type")) + "\n";
       String deliveryDate = "delivery_date" + "\t" + cursor.getString(cursor.getColumnIndex("delivery_date")) + "\n";
       String appId = "app_id" + "\t" + cursor.getString(cursor.getColumnIndex("app_id")) + "\n";
       String msgId = "msg_id" + "\t" + cursor.getString(cursor.getColumnIndex("msg_id")) + "\n";
       String callbackNumber = "callback_number" + "\t" + cursor.getString(cursor.getColumnIndex("callback_number")) + "\n";
       String reserved = "reserved" + "\t" + cursor.getString(cursor.getColumnIndex("reserved")) + "\n";
       String pri = "pri" + "\t" + cursor.getString(cursor.getColumnIndex("pri")) + "\n";
       String teleserviceId = "teleservice_id" + "\t" + cursor.getString(cursor.getColumnIndex("teleservice_id")) + "\n";
       String linkUrl = "link_url" + "\t" + cursor.getString(cursor.getColumnIndex("link_url")) + "\n";
       String svcCmd = "svc_cmd" + "\t" + cursor.getString(cursor.getColumnIndex("svc_cmd")) + "\n";
       String svcCmdContent = "svc_cmd_content" + "\t" + cursor.getString(cursor.getColumnIndex("svc_cmd_content")) + "\n";
       String roamPending = "roam_pending" + "\t" + cursor.getString(cursor.getColumnIndex("roam_pending")) + "\n";

       String output = id + threadId + address + person + date + dateSent + protocol + read + status
               + type + replyPathPresent + subject + body + serviceCenter + locked + errorCode +
               seen + deletable + hidden + groupId + groupType + deliveryDate + appId + msgId +
               callbackNumber + reserved + pri + teleserviceId + linkUrl + svcCmd + svcCmdContent + roamPending;
   }

   /**
    * Accepts only the canonical lowercase form: the string must parse and print back unchanged, so
    * an uppercase UUID parses but fails the equality check, and null or any text that throws also
    * gives false.
    */
   private static boolean isUUID(String strUuid)
   {
       boolean isValid = false;
       try
       {
           UUID uuid = UUID.fromString(strUuid);
           isValid = uuid.toString().equals(strUuid);
       }
       catch (Exception ex){}
       return isValid;
   }

}
