/*
 * Keeps the dialer's call and transaction log, SMS log, direct and group chat messages, groups,
 * subscribers (contacts with presence), top-ups and mobile-money records in one SQLite database,
 * and exposes them as cursor queries, inserts, updates and deletes. Callers get the single
 * DataHelper through getInstance, which opens the database through DataBaseOpenHelper; when the
 * STUN info has IM enabled, it also refreshes subscriber names from contacts and resets every
 * subscriber's presence. Many operations use the shared openHelper connection, while several
 * updates and deletes open their own connection with openOrCreateDatabase on the same file and
 * close it afterwards. After a write, most methods pass the matching content URI to notifyChange
 * so observers on those URIs can reload. Most methods catch and print exceptions, so callers see
 * null cursors, default values or skipped writes rather than errors.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsUtil;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Singleton: the constructor is private and getInstance hands out the one instance until
 * closeDbOpenHelper clears it. Returned cursors belong to the caller, who must close them.
 */
public class DataHelper {
	/**
	 * Holds the application context, not the caller's, so the long-lived singleton does not keep
	 * an activity alive. It supplies shared preferences, the content resolver, contact lookups and
	 * openOrCreateDatabase.
	 */
	private Context context;
	/**
	 * Shared connection used by most reads and inserts; closeDbOpenHelper closes it.
	 */
	DataBaseOpenHelper openHelper;

	/**
	 * The methods that call openOrCreateDatabase open this same file, so they reach the same
	 * tables as openHelper.
	 */
	private static final String DATABASE_NAME = "mobiledialer.db";
	/**
	 * Passed to DataBaseOpenHelper together with the file name.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * These URIs serve only as keys for ContentResolver.notifyChange in this class; observers
	 * registered on the same URI are told to reload after writes to the matching table.
	 */
	public static final Uri CALL_LOG_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/log");
	public static final Uri SMS_LOG_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/sms_log");
	public static final Uri SUBSCRIBER_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/subscriber");
	public static final Uri MESSAGE_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/messages");
	public static final Uri TOP_UP_LOG_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/topuplog");
	public static final Uri MOBILE_MONEY_LOG_URI = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer.multiphone_latin_america_inc/mobilemoneylog");

	/**
	 * Each cursor query selects a column named _id, and the grouped message queries alias Max(_id)
	 * as _id, because Android cursor adapters expect it.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_TYPE = "type";
	/**
	 * Column "date", used by sms_log, messages, group_messages, topuplog and mobilemoneylog, and
	 * by the name-based call log queries.
	 */
	public static final String KEY_TIME = "date";
	/**
	 * Column "time" in the log table; call log inserts write it and most call log queries sort on
	 * it.
	 */
	public static final String KEY_LOG_TIME = "time";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_NAME = "name";

	public static final String KEY_PROD_NAME = "prod_name";
	public static final String KEY_OPERATOR = "operator";

	//	Presence Info
	public static final String KEY_PRESENCE_STATE = "presencestate";
	public static final String KEY_SUBSCRIPTION_STATE = "subscriptionstate";
	public static final String KEY_PRESENCE_NOTE = "presencenote";
	/**
	 * Contacts lookup key stored with each subscriber; the subscriber checks match on it together
	 * with the number.
	 */
	public static final String KEY_PHONE_LOOKUP = "lookup_key";
	/**
	 * Image hash per subscriber, written by updateSubscriber(number, hash) and read by
	 * getSubscriberHash.
	 */
	public static final String KEY_SUBSCRIBER_IMAGE = "subscriberimagehash";

	/**
	 * Read flag of a message: the unread counters count rows where it is 0, and
	 * updateMessageNotification sets it to 1.
	 */
	public static final String KEY_NOTIFICATION = "notification";
	public static final String KEY_DETAILS = "details";
	public static final String KEY_CALL_RATE = "call_rate";
	public static final String KEY_TOP_UP_ID = "topupid";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_MESSAGE_CONTENT = "messagecontent";
	/**
	 * The unread counts use messagetype 1 for direct messages and any nonzero type for group
	 * messages; createSystemMessage writes type 2.
	 */
	public static final String KEY_MESSAGE_TYPE = "messagetype";
	public static final String KEY_MESSAGE_CALL_ID = "callerid";
	/**
	 * File messages use 200 and 404 here: updatePendingFileLogAtStart sets 404 on any file message
	 * not at 200, and the failed-file methods select 404.
	 */
	public static final String KEY_MESSAGE_DELIVERY_STATUS = "deliverystatus";
	/**
	 * Set to the insert time by createMessageLog and createGroupMessageLog; the paged message
	 * queries give their final order by this column.
	 */
	public static final String KEY_RECV_TIME = "received";

	//	Group info
	public static final String KEY_GROUP_ID = "groupid";
	public static final String KEY_GROUP_NAME = "groupname";

	/**
	 * Group creator flag; checkIfCreator reads it.
	 */
	public static final String KEY_IS_CREATOR = "creator";
	/**
	 * Group membership flag; createGroup sets it to 1 and changeGroupMemberShipStatus changes it.
	 */
	public static final String KEY_IS_MEMBER = "member";

	//	Call Through, Top up Log Info
	public static final String KEY_VALIDITY = "validity";
	public static final String KEY_CALL_COST = "call_cost";
	public static final String KEY_CALL_TYPE = "call_type";

	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_STATUS = "status";
	public static final String KEY_COUNTRY_CODE = "country_code";
	public static final String KEY_TRANSACTION_ID = "transactionid";
	public static final String KEY_CALL_ID = "call_id";
	/**
	 * Splits the log table: queries treat view type 0 as call rows and any other value as
	 * transaction rows.
	 */
	public static final String KEY_VIEW_TYPE = "log_view_type";


	/**
	 * Column of topuplog only; both top-up insert methods fill it.
	 */
	public static final String KEY_PROD_ID = "prod_id";

	/**
	 * Set by getInstance and cleared by closeDbOpenHelper.
	 */
	private static DataHelper instance = null;

	/**
	 * Runs resetSubscriber at the end, so creating the instance may already read contacts and
	 * update the subscriber table.
	 */
	private DataHelper(Context context) {
		this.context = context.getApplicationContext();

		openHelper = new DataBaseOpenHelper(context, DATABASE_NAME, DATABASE_VERSION);
		
		resetSubscriber();

	}

	/**
	 * After this the next getInstance builds a new helper and instance; an earlier DataHelper
	 * reference still points at the closed helper.
	 */
	public void closeDbOpenHelper(){
		openHelper.close();
		instance = null;
	}

	/**
	 * Lazily creates the instance; the context argument only matters when no instance exists.
	 */
	public static DataHelper getInstance(Context context) {
		if(instance== null){
			instance = new DataHelper(context);
		}
		return instance;
	}

	/**
	 * Inserts a call row into log, notifies CALL_LOG_URI, then reports the call to analytics.
	 * Everything is in one try block, so an analytics failure is printed after the row is already
	 * stored.
	 */
	public void createCallLog(CallLogEntry entry) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, entry.number);
			initialValues.put(KEY_TYPE, entry.type);
			initialValues.put(KEY_LOG_TIME, entry.time);
			initialValues.put(KEY_DURATION, entry.duration);
			initialValues.put(KEY_CALL_COST, entry.callCost);
			initialValues.put(KEY_CALL_TYPE, entry.callType);
			initialValues.put(KEY_VIEW_TYPE, entry.viewType);
			initialValues.put(KEY_CALL_ID, entry.callId);
			initialValues.put(KEY_COUNTRY_CODE, entry.countryCode);
			
			// Preferences file "MobileDialer" supplies the last call rate, stored with the row
			// (empty string if absent), and the username sent with the analytics event.
			SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
			String callrate = prefs.getString("last_call_rate", "");
			initialValues.put(KEY_CALL_RATE, callrate);

			openHelper.getWritableDatabase().insert("log", null, initialValues);	
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);

			
			
			// Type 3 rows are the ones getCallThroughCallLogs and deleteCalltroughCallLogs select,
			// and they get the call-through duration format; other types use the normal duration
			// format.
			String duration =entry.type == 3 ? Util.getCallThroughDuration(entry.duration).toString() : Util.getDuration(entry.duration).toString();
			// Day, abbreviated month, two-digit year and 24-hour time in the default locale; a new
			// SimpleDateFormat per call avoids sharing that non-thread-safe class.
			String time =	new SimpleDateFormat("dd/MMM/yy HH:mm").format(new Date(	entry.time));
			String userName = prefs.getString("username", "");
			
			AnalyticsUtil.getInstance(context).sendCallEvent(duration, time, entry.number, userName, entry.countryCode);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when at least one log row carries this call ID. Any exception leaves the result
	 * false, which makes a failed query look like a missing log.
	 */
	public boolean doesLogExist(String callID) {
		boolean exists =  false;
		Cursor cur = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT * FROM " + "log" + " where " + KEY_CALL_ID + " = ?", new String[] {callID});
			int count = 0;
			if (cur != null){    
				count = cur.getCount();
				cur.close();
			}
			if (count !=0)
				exists = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return exists;
	}
	
	/**
	 * Stores a transaction in the log table. Its view type comes from the entry, so a nonzero
	 * value puts it among the transaction queries rather than the call queries.
	 */
	public void createTransactionLog(CallLogEntry entry)
	{
		try{
			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_VIEW_TYPE, entry.viewType);
			initialValues.put(KEY_NUMBER, entry.number);
			initialValues.put(KEY_STATUS, entry. topUpStatus);
			initialValues.put(KEY_TRANSACTION_ID, entry.transactionId);
			initialValues.put(KEY_VALIDITY, entry.topUpValidity);
			initialValues.put(KEY_OPERATOR, entry.operatorName);
			initialValues.put(KEY_CALL_ID, entry.callId);
			initialValues.put(KEY_AMOUNT, entry.topUpAmount);
			initialValues.put(KEY_DETAILS, entry.topUpDetails);
			initialValues.put(KEY_PROD_NAME, entry.topUpProdName);
			initialValues.put(KEY_CALL_TYPE, entry.callType);
			initialValues.put(KEY_COUNTRY_CODE, entry.countryCode);
			initialValues.put(KEY_CALL_COST, entry.callCost);
			
			// Type, time and duration are fixed constants here, not values taken from the entry.
			initialValues.put(KEY_TYPE, 0);
			initialValues.put(KEY_LOG_TIME, 123);
			initialValues.put(KEY_DURATION, 321);

			openHelper.getWritableDatabase().insert("log", null, initialValues);	
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same fields as createRechargeCallLog plus the operator name; time and type come from the
	 * entry, so these rows sort by time with the rest of the log.
	 */
	public void createTopUpCallLog(CallLogEntry entry) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, entry.number);
			initialValues.put(KEY_TYPE, entry.type);
			initialValues.put(KEY_LOG_TIME, entry.time);
			initialValues.put(KEY_DURATION, entry.duration);
			initialValues.put(KEY_VIEW_TYPE, entry.viewType);
			initialValues.put(KEY_AMOUNT, entry.topUpAmount);
			initialValues.put(KEY_PROD_NAME, entry.topUpProdName);
			initialValues.put(KEY_TRANSACTION_ID, entry.transactionId);
			initialValues.put(KEY_VALIDITY, entry.topUpValidity);
			initialValues.put(KEY_DETAILS, entry.topUpDetails);
			initialValues.put(KEY_STATUS, entry.topUpStatus);
			Log.d("createCallLogEntry", "createCallLogEntry: operatpr " + entry.operatorName);
			initialValues.put(KEY_OPERATOR, entry.operatorName);


			openHelper.getWritableDatabase().insert("log", null, initialValues);	
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes the top-up style fields but no operator, call cost or country code, so those columns
	 * stay at the table's defaults.
	 */
	public void createRechargeCallLog(CallLogEntry entry) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, entry.number);
			initialValues.put(KEY_TYPE, entry.type);
			initialValues.put(KEY_LOG_TIME, entry.time);
			initialValues.put(KEY_DURATION, entry.duration);

			initialValues.put(KEY_VIEW_TYPE, entry.viewType);
			initialValues.put(KEY_AMOUNT, entry.topUpAmount);
			initialValues.put(KEY_PROD_NAME, entry.topUpProdName);
			initialValues.put(KEY_TRANSACTION_ID, entry.transactionId);
			initialValues.put(KEY_VALIDITY, entry.topUpValidity);
			initialValues.put(KEY_DETAILS, entry.topUpDetails);
			initialValues.put(KEY_STATUS, entry.topUpStatus);

			openHelper.getWritableDatabase().insert("log", null, initialValues);	
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes exactly the same columns as createRechargeCallLog; the rows differ only in what the
	 * caller puts in the entry.
	 */
	public void createLocalNumberLog(CallLogEntry entry) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, entry.number);
			initialValues.put(KEY_TYPE, entry.type);
			initialValues.put(KEY_LOG_TIME, entry.time);
			initialValues.put(KEY_DURATION, entry.duration);

			initialValues.put(KEY_VIEW_TYPE, entry.viewType);
			initialValues.put(KEY_AMOUNT, entry.topUpAmount);
			initialValues.put(KEY_PROD_NAME, entry.topUpProdName);
			initialValues.put(KEY_TRANSACTION_ID, entry.transactionId);
			initialValues.put(KEY_VALIDITY, entry.topUpValidity);
			initialValues.put(KEY_DETAILS, entry.topUpDetails);
			initialValues.put(KEY_STATUS, entry.topUpStatus);
			

			openHelper.getWritableDatabase().insert("log", null, initialValues);	
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * All SMS rows newest first. Calling getCount makes the cursor run its query now, inside the
	 * try, so query errors come back as null instead of surfacing later in the caller.
	 */
	public Cursor getSmsLogs( )
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("sms_log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE, KEY_CONTENT},  
					null, null, null , null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Same as getSmsLogs but the limit becomes the LIMIT clause, e.g. 20 returns the 20 newest
	 * rows.
	 */
	public Cursor getSmsLogs( int limit)
	{
		Cursor cur = null;	
		try {
			cur = openHelper.getWritableDatabase().query("sms_log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE,KEY_CONTENT},  
					null, null, null , null, KEY_TIME+" desc",""+limit);
			if (cur != null){   
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Groups by number, giving one row per contact, capped at limit groups and ordered by date
	 * descending. It uses its own connection from openOrCreateDatabase, which the finally block
	 * closes.
	 */
	public Cursor getSmsLogsInThread(int limit)
	{
		Cursor cur = null;

		SQLiteDatabase db = null;					
		try {
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			cur = db.query("sms_log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE, KEY_CONTENT},  
					null, null, KEY_NUMBER, null, KEY_TIME+" desc",""+limit);
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}finally{
			if(db != null)
				db.close();
		}

		return cur;
	}

	/**
	 * The entry's status goes into the type column; getSmsLogs returns it as type.
	 */
	public void createSmsLog(SmsLogEntry se) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_TYPE, se.status);
			initialValues.put(KEY_CONTENT, se.content);

			openHelper.getWritableDatabase().insert("sms_log", null, initialValues);	
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Subscribers ordered by presence state ascending, then by name ignoring case. Used by
	 * checkValidityOfSubscriberNames and deleteSubscriber, which close the cursor themselves.
	 */
	public Cursor getSubsciber( )
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
			if (cur != null){    
				int count = cur.getCount();

			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Collects distinct subscriber numbers. With onlyDigit every non-digit is removed before the
	 * duplicate check, e.g. "+502 0000-0004" and "50200000004" both become "50200000004" and
	 * appear once.
	 */
	public ArrayList<String> getSubsciberNumbers(boolean onlyDigit)
	{
		Cursor cur = null;
		ArrayList<String> numbers = new ArrayList<String>();

		try {
			cur = openHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
			if (cur.getCount()>0){    
				if(cur.moveToFirst()){
					do{
						String number = cur.getString(1);
						if(onlyDigit){
							// Duplicates are found with List.contains, a linear scan per row.
							if(!numbers.contains(number.replaceAll("\\D", "")))
								numbers.add(number.replaceAll("\\D", ""));
						}else{
							if(!numbers.contains(number))
								numbers.add(number);
						}
					}while(cur.moveToNext());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null){
				cur.close();
			}
		}

		return numbers;
	}

	/**
	 * Walks every subscriber row and rewrites its contact ID, name and lookup key from the phone's
	 * contacts through updateSubscriberName, notifying observers once per row.
	 */
	public void checkValidityOfSubscriberNames() {

		Cursor cur = getSubsciber();

		if(cur != null){

			if(cur.moveToFirst()){

				do{
					String number = cur.getString(cur.getColumnIndex("number"));
					String oldSubsciberName = cur.getString(cur.getColumnIndex("name"));

					String currentContactName = ContactEngine.getContactNamefromNumber(context, number);

					if(oldSubsciberName != null){
						oldSubsciberName.equalsIgnoreCase(currentContactName);
					}
					updateSubscriberName(number);

				}while(cur.moveToNext());
			}
			cur.close();

		}
	}

	/**
	 * Skips numbers already stored with exactly the same text; a differently formatted form of the
	 * same number is inserted as a new row.
	 */
	public void createSubscriber(String number) 
	{
		if(checkForSubscriberNumber(number))
			return;
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			// The subscriber _id is set to the contact's ID, so rows share IDs with the phone's
			// contacts.
			initialValues.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context, number));
			String name = ContactEngine.getContactNamefromNumber(context, number);
			// A missing contact name is stored as an empty string, so the name ordering never sees
			// null here.
			initialValues.put(KEY_NAME, name == null ? "" : name );
			initialValues.put(KEY_PRESENCE_NOTE, " ");
			initialValues.put(KEY_PHONE_LOOKUP, ContactEngine.getContactLookupKey(context, number));
			openHelper.getWritableDatabase().insert("subscriber", null, initialValues);
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			Log.i("datahelper", "subsciber added " + number);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * group_name must be non-null since its length is read before the try; an empty name becomes
	 * "Group".
	 */
	public void createGroup(String admin,String groupid, String group_name, String number,int is_creator) 
	{
		if(group_name.length()==0){
			group_name = "Group";
		}

		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_GROUP_ID, groupid);
			initialValues.put(KEY_GROUP_NAME, group_name);
			initialValues.put(KEY_IS_CREATOR, is_creator);
			initialValues.put(KEY_IS_MEMBER, 1);
			// replace inserts, or replaces a row that collides on a unique or primary-key
			// constraint, so a repeated create does not fail on such a conflict.
			openHelper.getWritableDatabase().replace("group_table", null, initialValues);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
			Log.i("datahelper", "group added " + group_name);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites number, name and both flags on every row with this group ID; an empty name becomes
	 * "Group" as in createGroup.
	 */
	public void updateGroup(String admin,String groupid, String group_name, String number,int is_creator,int is_member) 
	{
		if(group_name.length()==0){
			group_name = "Group";
		}

		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_GROUP_ID, groupid);
			initialValues.put(KEY_GROUP_NAME, group_name);
			initialValues.put(KEY_IS_CREATOR, is_creator);
			initialValues.put(KEY_IS_MEMBER, is_member);
			openHelper.getWritableDatabase().update("group_table", initialValues, KEY_GROUP_ID+"=?", new String[] {groupid});
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
			Log.i("datahelper", "group added " + group_name);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a group message from sender "system" with type 2 and status 1. Status goes into the
	 * notification column, so with 1 it is already read and the unread counts, which need 0, skip
	 * it.
	 */
	public void createSystemMessage(String admin,String groupid,String message) {
		MessageEntry messageEntry = new MessageEntry();
		messageEntry.number = "system";
		messageEntry.groupId = groupid;
		messageEntry.type = 2;
		messageEntry.time = System.currentTimeMillis();
		messageEntry.content = message;
		messageEntry.callerId = admin;
		messageEntry.status = 1;
		createGroupMessageLog(messageEntry);
	}

	/**
	 * Changes only the membership flag, through its own connection, and closes it in finally.
	 */
	public void changeGroupMemberShipStatus(String groupid,int is_member)  
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_GROUP_ID,groupid);
			initialValues.put(KEY_IS_MEMBER,is_member);
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.update("group_table", initialValues, "groupid = ?", new String[] {groupid});
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db!=null)
				db.close();
		}
	}

	/**
	 * Unlike createGroup, an empty new name is stored as given.
	 */
	public void updateGroupName(String groupid,String newName)  
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_GROUP_ID,groupid);
			initialValues.put(KEY_GROUP_NAME,newName);
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.update("group_table", initialValues, "groupid = ?", new String[] {groupid});
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db!=null)
				db.close();
		}
	}

	/**
	 * The number column holds the whole member list; getGroupNumbers splits it on ";", so pass
	 * e.g. "111;222;333". Returns the count of updated rows, 0 for an unknown group or on failure.
	 */
	public int updateGroupMembers(String groupid,String number)  
	{
		int row=0;

		SQLiteDatabase db = null;
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_GROUP_ID,groupid);
			initialValues.put(KEY_NUMBER,number);
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			row = db.update("group_table", initialValues, "groupid = ?", new String[] {groupid});
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db!=null)
				db.close();
		}

		return row;
	}

	/**
	 * Returns the name of the first row for the group ID, or null when no row matches or the query
	 * fails.
	 */
	public String getGroupName(String groupId)
	{
		Cursor cur = null;	
		String groupName = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[] {groupId});
			int cnt = 0;
			if (cur != null){    
				cnt = cur.getCount();
			}
			cur.moveToFirst();
			if(cnt>0){
				groupName  = cur.getString(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.moveToFirst();
			cur.close();
		}
		return groupName;
	}

	/**
	 * Defaults to 1, so a group ID with no row reports 1 as creator; otherwise returns the stored
	 * flag of the first row.
	 */
	public int checkIfCreator(String groupId)
	{
		Cursor cur = null;	
		int creator = 1;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT creator FROM group_table where groupid = ?", new String[] {groupId});
			int cnt = 0;
			if (cur != null){    
				cnt = cur.getCount();
			}
			cur.moveToFirst();
			if(cnt>0){
				creator  = cur.getInt(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.moveToFirst();
			cur.close();
		}
		return creator;
	}

	/**
	 * Defaults to 0 when the group is unknown; otherwise returns the stored membership flag.
	 */
	public int checkIfMember(String groupId)
	{
		Cursor cur = null;	
		int member = 0;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT member FROM group_table where groupid = ?", new String[] {groupId});
			int cnt = 0;
			if (cur != null){    
				cnt = cur.getCount();
			}
			cur.moveToFirst();
			if(cnt>0){
				member  = cur.getInt(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.moveToFirst();
			cur.close();
		}
		return member;
	}

	/**
	 * Returns the raw stored member string, e.g. "111;222", or null for an unknown group.
	 */
	public String getConcatedGroupNumbers(String groupId)
	{
		Cursor cur = null;	
		String gNumber = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT number FROM group_table where groupid = ?", new String[] {groupId});
			int cnt = 0;
			if (cur != null){    
				cnt = cur.getCount();
			}
			cur.moveToFirst();
			if(cnt>0){
				gNumber  = cur.getString(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return gNumber;
	}

	/**
	 * Splits the stored member string on ";": "111;222" yields {"111", "222"}. Returns null, not
	 * an empty array, when the group is unknown.
	 */
	public String[] getGroupNumbers(String groupId){
		Cursor cur = null;	
		String[] gNumber = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT number FROM group_table where groupid = ?", new String[] {groupId});
			int cnt = 0;
			if (cur != null){    
				cnt = cur.getCount();
			}
			cur.moveToFirst();
			if(cnt>0){
				gNumber  = cur.getString(0).split(";");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return gNumber;
	}

	/**
	 * Skips a message whose callerId, number and content already exist in messages, so a message
	 * delivered twice is stored once.
	 */
	public void createMessageLog(MessageEntry se) 
	{
		if(checkForMessage(se))
			return;
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_NOTIFICATION, se.status);
			initialValues.put(KEY_MESSAGE_CONTENT, se.content);
			initialValues.put(KEY_MESSAGE_TYPE, se.type);
			initialValues.put(KEY_MESSAGE_CALL_ID, se.callerId);
			initialValues.put(KEY_MESSAGE_DELIVERY_STATUS, se.delivery_status);
			initialValues.put(KEY_RECV_TIME, System.currentTimeMillis());

			// replace rather than insert: a row that collides on a unique constraint is
			// overwritten instead of rejected.
			long row_id = openHelper.getWritableDatabase().replace("messages", null, initialValues);
			Log.d("message inserted", ""+row_id);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
			// Subscriber observers are notified along with message observers after every new
			// message.
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void createGroupMessageLog(MessageEntry se) 
	{
		// With a group id the check reads group_messages.
		if(checkForMessage(se))
			return;
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_NOTIFICATION, se.status);
			initialValues.put(KEY_MESSAGE_CONTENT, se.content);
			initialValues.put(KEY_MESSAGE_TYPE, se.type);
			initialValues.put(KEY_GROUP_ID, se.groupId);	
			initialValues.put(KEY_MESSAGE_CALL_ID, se.callerId);
			initialValues.put(KEY_MESSAGE_DELIVERY_STATUS, se.delivery_status);
			initialValues.put(KEY_RECV_TIME, System.currentTimeMillis());
			// Goes into group_messages with the group ID, so it shows up in the group queries and
			// counters, not the direct-message ones.
			long row_id = openHelper.getWritableDatabase().replace("group_messages", null, initialValues);
			Log.d("message inserted", ""+row_id);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * One row per direct contact and one per group, merged and sorted by latest date. In SQLite,
	 * plain columns next to max() take their values from the row holding the maximum; for dates 10
	 * and 20 from one number, the row shows the content of the date-20 message. Direct rows have
	 * groupid null, which tells them apart from group rows.
	 */
	public Cursor getCombinedMessageLogs()
	{
		Cursor cur = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, " +
					"deliverystatus,  Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date) " +
					"UNION SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype," +
					" deliverystatus, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
			if (cur != null){    
				int count = cur.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cur;
	}

	/**
	 * Latest message per group, newest first; unlike the combined query it has no deliverystatus
	 * column.
	 */
	public Cursor getGroupMessageLogs()
	{
		Cursor cur = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype," +
					" Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
			if (cur != null){    
				int count = cur.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cur;
	}

	/**
	 * Latest message per direct contact, newest first, using the same max-date row choice as
	 * getCombinedMessageLogs.
	 */
	public Cursor getMessageLogs()
	{
		Cursor cur = null;
		try{
			cur = openHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, number, messagecontent, messagetype, " +
					"Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date) ORDER BY date DESC", null);
			if (cur != null){    
				int count = cur.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cur;
	}

	public Cursor SearchMessage(String key)
	{
		Cursor cur = null;
		try{
			// Same columns as getCombinedMessageLogs, whose list this replaces while searching.
			cur = openHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus," +
					" Min(date) as date FROM messages where messages.number like ? OR messages.messagecontent like ? GROUP BY number ORDER BY date DESC",
					new String[] {"%"+key+"%", "%"+key+"%"});
			if (cur != null){    
				int count = cur.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cur;
	}

	/**
	 * Whole conversation with one number in date order, oldest first; null on failure.
	 */
	public Cursor getMessages(String num)
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("messages",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_MESSAGE_CONTENT, KEY_MESSAGE_TYPE, KEY_MESSAGE_DELIVERY_STATUS },  
					KEY_NUMBER+" =?", new String[] {num}, null, null, KEY_TIME+" ASC");
			if (cur != null){    
				int count = cur.getCount();

			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	public Cursor getMessages(String num, int limit)
	{			
		Cursor cur = null;					

		try {
			// The inner query takes the newest limit messages by date, and the outer query orders
			// them by received time ascending. With 50 stored and limit 20, the 20 latest are
			// returned, oldest received first. limit is an int, so concatenating it cannot add
			// SQL.
			cur = openHelper.getReadableDatabase().rawQuery("select * from (select * from messages where "+KEY_NUMBER+"=? order by "+KEY_TIME+" desc limit "+limit+") as t order by "+KEY_RECV_TIME+" asc", new String[] {num});
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	public Cursor getGroupMessages(String groupId, int limit)
	{			
		Cursor cur = null;					

		try {
			// Same paging as getMessages(num, limit) but keyed by group ID and reading
			// group_messages.
			cur = openHelper.getReadableDatabase().rawQuery("select * from (select * from group_messages where "+KEY_GROUP_ID+"=? order by "+KEY_TIME+" desc limit "+limit+") as t order by "+KEY_RECV_TIME+" asc", new String[] {groupId});
			if (cur != null){    
				int count = cur.getCount();
			}
		}  catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}


	/**
	 * Number of the newest call row (view type 0), or "" when there is none. There is no catch, so
	 * query errors reach the caller; the finally block still closes the cursor.
	 */
	public String getLastDialerNumber() 
	{
		Cursor cursor = null;
		try
		{	
			// "limit 1" is appended to the order-by text because this query overload has no
			// separate limit argument.
			cursor = openHelper.getWritableDatabase().query("log", new String[] {KEY_NUMBER}, KEY_VIEW_TYPE+"="+0, null, null, null, KEY_LOG_TIME + " desc limit " + 1 );
			if (cursor != null && cursor.getCount() >0)
			{
				if (cursor.moveToFirst())
					return cursor.getString(0);
			}
		} 
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return "";
	}

	/**
	 * Looks for an existing row with the same callerId, number and content. An empty groupId
	 * searches messages, any other group_messages. A null groupId throws inside the try, so the
	 * result is false.
	 */
	public boolean checkForMessage(MessageEntry se)
	{		
		boolean returncode = false;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query(se.groupId.length() == 0 ? "messages" : "group_messages", new String[] {KEY_ID}, 
					KEY_MESSAGE_CALL_ID+" =? and " +KEY_NUMBER+" =? and " +KEY_MESSAGE_CONTENT+" =?", new String[] {se.callerId, se.number, se.content}, null, null, null);
			if (cursor.getCount() > 0) returncode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return returncode;
	}

	/**
	 * True when a subscriber has the number's contact lookup key and the numbers match at the end
	 * in either direction. Stored "8801712345678" matches "01712345678" through the first LIKE;
	 * stored "01712345678" matches given "8801712345678" through the second. An empty number
	 * returns false without a query.
	 */
	public boolean checkForSubscriberNumberAndKey(String number) 
	{	
		int length = number.length();
		if(length == 0)
			return false;

		String key = ContactEngine.getContactLookupKey(context, number);
		boolean returncode = false;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query("subscriber", new String[] {KEY_ID}, 
					KEY_PHONE_LOOKUP+" =? and (" +KEY_NUMBER+" like ? OR ? like '%' || " + KEY_NUMBER+ ")" , new String[] {String.valueOf(key), "%"+number, number}, null, null, null);
			if (cursor.getCount() > 0) returncode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return returncode;

	}

	/**
	 * Just delegates to checkForSubscriberNumberAndKey.
	 */
	public boolean checkForSubscriber(String number) {
		return checkForSubscriberNumberAndKey(number);
	}

	/**
	 * The argument is compared with the lookup_key column, not the number column.
	 */
	public boolean checkForSubscriberLookUp(String number) 
	{		
		boolean returncode = false;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query("subscriber", new String[] {KEY_ID}, 
					KEY_PHONE_LOOKUP+" =?", new String[] {number}, null, null, null);
			if (cursor.getCount() > 0) returncode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return returncode;

	}

	/**
	 * Returns the number as stored in subscriber when a row shares the contact's lookup key and
	 * matches at the end, e.g. "01712345678" may come back as stored "8801712345678". With no
	 * match or on error the input is returned unchanged.
	 */
	public String getSubscribedNumber(String number) {

		String lookup_key = ContactEngine.getContactLookupKey(context, number);
		String subscriberNumber = null;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query("subscriber", new String[] {KEY_ID, KEY_NUMBER}, 
					KEY_PHONE_LOOKUP+" =? and (" +KEY_NUMBER+" like ? OR ? like '%' || " + KEY_NUMBER+ ")" , new String[] {String.valueOf(lookup_key), "%"+number, number}, null, null, null);

			if(null != cursor && cursor.moveToFirst()) {
				subscriberNumber = cursor.getString(cursor.getColumnIndex(KEY_NUMBER));			
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		if(null != subscriberNumber) {
			return subscriberNumber;
		}			
		return number;
	}

	/**
	 * Subscribers whose number is not in numberSet, ordered by presence then name (case-sensitive
	 * here, unlike the no-argument version).
	 */
	public Cursor getSubsciber( String[] numberSet)
	{
		Cursor cur = null;					

		try {
			StringBuilder whereIn = new StringBuilder();
			whereIn.append("(");
			// Builds one placeholder per number: three numbers give "(?, ?, ?)", and numberSet
			// itself is bound to them.
			for (int i = 0; i < numberSet.length; i++) {

				if(i==0){
					whereIn.append("?");

				}else{
					whereIn.append(", ");
					whereIn.append("?");
				}
			}
			whereIn.append(")");

			String raw_sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN " +
					whereIn.toString() +" ORDER BY presencestate ASC, name ASC";
			cur = openHelper.getReadableDatabase().rawQuery(raw_sql, numberSet);			
			if (cur != null){    
				int count = cur.getCount();

			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * The argument is matched against groupid; true when at least one group row has that ID.
	 */
	public boolean checkForGroup(String number) {

		boolean returncode = false;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query("group_table", new String[] {KEY_GROUP_ID}, 
					KEY_GROUP_ID+" =?", new String[] {number}, null, null, null);
			if (cursor.getCount() > 0) returncode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return returncode;
	}

	/**
	 * Exact text match on number; createSubscriber uses this as its duplicate check.
	 */
	public boolean checkForSubscriberNumber(String number) {

		boolean returncode = false;

		Cursor cursor = null;
		try{
			cursor = openHelper.getWritableDatabase().query("subscriber", new String[] {KEY_ID}, 
					KEY_NUMBER+" =?", new String[] {number}, null, null, null);
			if (cursor.getCount() > 0) returncode = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return returncode;
	}

	/**
	 * Sets presence state and note for rows with exactly this number; an unknown number updates
	 * nothing and raises no error.
	 */
	public void updateSubscriber(String number,int presenceState,String note) 
	{
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_PRESENCE_STATE, presenceState);
			initialValues.put(KEY_PRESENCE_NOTE, note);
			openHelper.getWritableDatabase().update("subscriber", initialValues, KEY_NUMBER+"=?", new String[] {number});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reloads contact ID, name (empty if missing) and lookup key for rows with this number, then
	 * notifies both subscriber and message observers.
	 */
	private void updateSubscriberName(String number)
	{
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context, number));

			String name = ContactEngine.getContactNamefromNumber(context, number);
			initialValues.put(KEY_NAME, name == null ? "" : name );

			initialValues.put(KEY_PHONE_LOOKUP, ContactEngine.getContactLookupKey(context, number));

			openHelper.getWritableDatabase().update("subscriber", initialValues, KEY_NUMBER+"=?", new String[] {number});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the image hash and refreshes contact ID and lookup key through its own connection;
	 * the presence note is reset to a single space.
	 */
	public void updateSubscriber(String number,String hash) 
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context, number));
			initialValues.put(KEY_PRESENCE_NOTE, " ");
			initialValues.put(KEY_PHONE_LOOKUP, ContactEngine.getContactLookupKey(context, number));
			initialValues.put(KEY_SUBSCRIBER_IMAGE, hash);
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			int row = db.update("subscriber", initialValues, "number = ?", new String[] {number});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			Log.i("Jdoe", "subsciber updated " +number+" rows affected "+row);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db!=null)
				db.close();
		}

	}

	/**
	 * Hash of the first row with this exact number, or null when none is found or the query fails.
	 */
	public String getSubscriberHash(String num)
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().query("subscriber",
					new String[]{KEY_SUBSCRIBER_IMAGE},  
					KEY_NUMBER+"=?", new String[] {num}, null, null, null);

			if( cur != null && cur.getCount() > 0 && cur.moveToFirst())
				return cur.getString(cur.getColumnIndex(KEY_SUBSCRIBER_IMAGE));
		}  catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return null;
	}

	/**
	 * Does nothing unless the STUN info has IM enabled. Otherwise it refreshes every subscriber's
	 * contact data, then sets all presence states to 4, the same value getGroupMembers gives its
	 * placeholder rows.
	 */
	public void resetSubscriber()
	{
		if (!SIPProvider.getStunInfo().IM  )
			return;
		Log.i("database", "hello there");
		checkValidityOfSubscriberNames();
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_PRESENCE_STATE, 4);
			// "1=1" matches every row, so no subscriber keeps its earlier presence state.
			int rows = openHelper.getWritableDatabase().update("subscriber", initialValues, "1=1", null);
			Log.i("database", "hello there"+rows);
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 if any subscriber row has this exact number and 0 otherwise; the selected presence
	 * value is not read.
	 */
	public int getSubscriptionStateByNumber(String number)
	{
		int returncode = 0;		
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where "+KEY_NUMBER+"=?", new String[] {number});
			if (cur.getCount()>0 && cur.moveToFirst()){   
				returncode = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Returns the stored presence state, or 0 when the number is missing, which looks the same as
	 * a stored 0.
	 */
	public int getPresenceStateByNumber(String number)
	{
		int returncode = 0;		
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where "+KEY_NUMBER+"=?", new String[] {number});
			if (cur.getCount()>0 && cur.moveToFirst()){   
				returncode = cur.getInt(cur.getColumnIndex(KEY_PRESENCE_STATE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Removes rows whose number matches exactly and notifies subscriber observers.
	 */
	public void deleteSubscriber(String num)
	{
		try
		{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			
			Cursor countCur = getSubsciber();
			int count = countCur.getCount();
			countCur.close();
			
			db.delete("subscriber", KEY_NUMBER + " = ?", new String[] {num});

			countCur = getSubsciber();
			count = countCur.getCount();
			countCur.close();
			
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks every direct message with this number as read (notification 1), so
	 * getMessageNotification for it drops to 0.
	 */
	public void updateMessageNotification(String num)
	{
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NOTIFICATION, (short) 1);
			openHelper.getWritableDatabase().update("messages", initialValues, KEY_NUMBER+"=?", new String[] {num});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as updateMessageNotification but for all messages of one group.
	 */
	public void updateGroupMessageNotification(String groupid)
	{
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NOTIFICATION, (short) 1);
			openHelper.getWritableDatabase().update("group_messages", initialValues, KEY_GROUP_ID+"=?", new String[] {groupid});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Counts unread (notification 0) messages of type 1 from one number; count(notification) skips
	 * null values.
	 */
	public int getMessageNotification(String num)
	{
		int returncode=0;		
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where " +KEY_NUMBER+"=? and messagetype =1 and notification =0", new String[] {num});
			if (cur.getCount()>0 && cur.moveToFirst()){    
				returncode = cur.getInt(cur.getColumnIndex("cnt"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Counts unread group messages of any nonzero type; system messages are created with
	 * notification 1 and so stay out of it.
	 */
	public int getGroupMessageNotification(String groupid)
	{
		int returncode=0;		
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from group_messages where " +KEY_GROUP_ID+"=? and messagetype <>0 and notification =0", new String[] {groupid});
			if (cur.getCount()>0 && cur.moveToFirst()){    
				returncode = cur.getInt(cur.getColumnIndex("cnt"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Unread type-1 direct messages across all numbers.
	 */
	public int getMessageNotificationCount()
	{
		int returncode = 0;

		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where messagetype =1 and notification =0", null);
			if (cur.getCount()>0 && cur.moveToFirst()){    
				returncode = cur.getInt(cur.getColumnIndex("cnt"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Sum of the direct and group unread counts; each aggregate gives one row, e.g. 3 direct and 2
	 * group unread return 5.
	 */
	public int getCombinedMessageNotificationCount()
	{
		int returncode=0;		
		Cursor cur = null;					

		try {
			// UNION ALL keeps both counts even when they are equal
			cur = openHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where " +
					"messagetype =1 and notification =0 UNION ALL select count(notification) as cnt from group_messages " +
					"where messagetype <>0 and notification =0", null);
			if (cur.getCount()>0 && cur.moveToFirst()){    
				returncode = cur.getInt(cur.getColumnIndex("cnt"));
				cur.moveToNext();
				returncode += cur.getInt(cur.getColumnIndex("cnt"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * Reads a notification column of the subscriber table, not messages; true when any subscriber
	 * row has it set to 1.
	 */
	public boolean checkForIncomingMessage()
	{
		boolean returncode = false;		
		Cursor cur = null;					

		try {
			cur = openHelper.getReadableDatabase().rawQuery("select notification from subscriber where notification=1", null);
			if (cur.getCount()>0){    
				returncode = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return returncode;
	}

	/**
	 * All topuplog rows, newest first; null on failure.
	 */
	public Cursor getTopUpLogs( )
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("topuplog",
					new String[]{KEY_ID, KEY_TOP_UP_ID, KEY_NUMBER, KEY_AMOUNT, KEY_STATUS, KEY_TIME},  
					null, null, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	public void createTopUpLog(TopUpLogEntry se) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TOP_UP_ID, se.topupid);
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_AMOUNT, se.amount);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_STATUS, se.status);
			// the socket top-up has no validity, details or product; the table takes none as null
			initialValues.put(KEY_VALIDITY, "");
			initialValues.put(KEY_DETAILS, "");
			initialValues.put(KEY_PROD_ID, "");
			openHelper.getWritableDatabase().insert("topuplog", null, initialValues);	
			context.getContentResolver().notifyChange(TOP_UP_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Unlike createTopUpLog, this writes the entry's status into validity, details and product ID
	 * as well as status.
	 */
	public void createTigoTopUpLog(TigoTopUpLogEntry se) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TOP_UP_ID, se.topupid);
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_AMOUNT, se.amount);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_STATUS, se.status);
			initialValues.put(KEY_VALIDITY, se.status);
			initialValues.put(KEY_DETAILS, se.status);
			initialValues.put(KEY_PROD_ID, se.status);
			openHelper.getWritableDatabase().insert("topuplog", null, initialValues);	
			context.getContentResolver().notifyChange(TOP_UP_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Top-up IDs whose status is 2 or 3. The array is sized from the row count, so no match gives
	 * an empty array; a failed query returns null.
	 */
	public String[] getPendingTopUpID( )
	{
		String[] selectedNumbers = null;
		Cursor cur = null;

		try {
			cur = openHelper.getReadableDatabase().rawQuery("SELECT "+KEY_TOP_UP_ID+" from topuplog WHERE "+KEY_STATUS+"=2 or "+KEY_STATUS+"=3", null);
			selectedNumbers = new String[cur.getCount()];
			if(cur.moveToFirst()){
				int i = 0;
				do{
					selectedNumbers[i] = cur.getString(0);
					i++;
				}while(cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return selectedNumbers;
	}

	/**
	 * Sets status on rows with this top-up ID; the int is concatenated into the where clause,
	 * which works because it cannot contain SQL text.
	 */
	public void updateTopUpLog(int topupid,int status) 
	{
		try	{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TOP_UP_ID, topupid);
			initialValues.put(KEY_STATUS, status);
			openHelper.getWritableDatabase().update("topuplog", initialValues, KEY_TOP_UP_ID+"="+topupid, null);
			context.getContentResolver().notifyChange(TOP_UP_LOG_URI, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every log row, calls and transactions, newest first by log time.
	 */
	public Cursor getCallLogs( )
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_LOG_TIME, KEY_DURATION},
					"1=1", null, null, null, KEY_LOG_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}
	
	/**
	 * Deletes rows whose view type is not 0. Rows with a null view type stay, because comparing
	 * NULL with != is never true in SQL.
	 */
	public void deleteAllTransactionsLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from log where "+KEY_VIEW_TYPE+"!=0");
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Call rows (view type 0), with cost, call type and the call rate saved at insert time.
	 */
	public Cursor getVOIPhCallLogs(int limit)
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_LOG_TIME, KEY_CALL_COST, KEY_CALL_TYPE, KEY_DURATION, KEY_VIEW_TYPE, KEY_CALL_RATE },
					KEY_VIEW_TYPE+" = "+0, null, null, null, KEY_LOG_TIME+" desc",""+limit);
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows of type 3, newest first, capped at limit.
	 */
	public Cursor getCallThroughCallLogs(int limit)
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_LOG_TIME, KEY_DURATION},
					KEY_TYPE+" = "+3, null, null, null, KEY_LOG_TIME+" desc",""+limit);
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows with a nonzero view type, newest first, with the top-up fields and operator name.
	 */
	public Cursor getTigoTopUpLogs(int limit)
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_LOG_TIME, KEY_DURATION, KEY_VIEW_TYPE, KEY_AMOUNT, KEY_DETAILS , KEY_VALIDITY, KEY_STATUS , KEY_TRANSACTION_ID, KEY_PROD_NAME, KEY_OPERATOR },
					KEY_VIEW_TYPE +" != "+0, null, null, null, KEY_LOG_TIME+" desc",""+limit);
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}
	
	/**
	 * Same filter as the previous query but without an order-by clause, so SQLite chooses the row
	 * order.
	 */
	public Cursor getMultiphoneTransactionLogs(int limit) 
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log", new String[]{KEY_ID, KEY_NUMBER,
							KEY_STATUS , KEY_TRANSACTION_ID, KEY_VALIDITY, KEY_OPERATOR, KEY_CALL_ID, KEY_AMOUNT,
							KEY_DETAILS,KEY_COUNTRY_CODE, KEY_PROD_NAME,KEY_CALL_TYPE,KEY_CALL_COST, KEY_TYPE, KEY_LOG_TIME, KEY_DURATION, KEY_VIEW_TYPE},
							KEY_VIEW_TYPE +" != "+0,
							null, null, null, null, ""+limit);
			
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}
		return cur;
	}

	/**
	 * Calls and transactions together, newest first, capped at limit.
	 */
	public Cursor getCallLogs(int limit) 
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_LOG_TIME, KEY_CALL_COST
					, KEY_CALL_TYPE, KEY_DURATION, KEY_VIEW_TYPE, KEY_AMOUNT, KEY_DETAILS , KEY_VALIDITY, KEY_STATUS , KEY_TRANSACTION_ID, KEY_PROD_NAME },
					"1=1", null, null, null, KEY_LOG_TIME+" desc",""+limit);
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Orders by the date column and caps the result at 150 through the order-by text.
	 */
	public Cursor getRecent150CallLogs() 
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NAME, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_DURATION},
					"1=1", null, null, null, KEY_TIME+" desc limit 150");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows with type 2, newest first by the date column.
	 */
	public Cursor getMissedCallLogs() 
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NAME, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_DURATION},  
					KEY_TYPE+" = "+2, null, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows with type 0, newest first by the date column.
	 */
	public Cursor getDialedCallLogs()
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NAME, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_DURATION},  
					KEY_TYPE+" = "+0, null, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows with type 1, newest first by the date column.
	 */
	public Cursor getReceivedCallLogs() 
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("log",
					new String[]{KEY_ID, KEY_NAME, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_DURATION},  
					KEY_TYPE+" = "+1, null, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * True when the contacts lookup returns an ID above 0 for the number.
	 */
	public boolean checkForPhoneNumber(String number) 
	{		
		if(ContactEngine.getContactIDFromNumber(context, number)> 0)
			return true;

		return false;
	}


	/**
	 * Each pass writes two rows because i is also incremented inside the body: firstNumber 4 gives
	 * rows for i = 0, 1, 2, 3 with types 0, 1, 2, 0. The first row of a pair is (firstNumber − i)
	 * × 13,200,000 ms in the past, the second (firstNumber − i) days, e.g. 3 days ago for i = 1.
	 * No change notification is sent.
	 */
	public void createDummyCallLog(int firstNumber){

		try{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			for(int i = 0; i < firstNumber; i ++){
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NUMBER, "01700000001");
				initialValues.put(KEY_TYPE, i%3);
				initialValues.put(KEY_VIEW_TYPE, 0);
				initialValues.put(KEY_LOG_TIME, System.currentTimeMillis() - ((firstNumber-i) * 1100 * 12 * 1000));
				initialValues.put(KEY_DURATION, 558);

				db.insert("log", null, initialValues);	

				i++;

				ContentValues initialValues2 = new ContentValues();
				initialValues2.put(KEY_NUMBER, "01800000002");
				initialValues2.put(KEY_TYPE, i%3);
				initialValues2.put(KEY_VIEW_TYPE, 0);
				initialValues2.put(KEY_LOG_TIME, System.currentTimeMillis() - ((firstNumber-i) * 3600 * 24 * 1000));
				initialValues2.put(KEY_DURATION, 362);

				db.insert("log", null, initialValues2);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	// Inserts sample subscribers
	public void createDummySubscriber() 
	{
		// Each call goes through createSubscriber, so numbers already present are skipped.
		createSubscriber("01150000000001");
		createSubscriber("01150000000002");
		createSubscriber("01150000000003");
		createSubscriber("+50200000004");
	}

	/**
	 * Sets the delivery status on every direct message with this caller ID.
	 */
	public void setMessageDeliveryStatus(String callerid,short deliveryStatus) {
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_MESSAGE_DELIVERY_STATUS, deliveryStatus);
			openHelper.getWritableDatabase().update("messages", initialValues, KEY_MESSAGE_CALL_ID+"=?", new String[] {callerid});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the direct message with this number and caller ID, so a file that failed
	 * mid-transfer leaves no entry.
	 */
	public void deleteFailedFileWhileReceiving(String num, String callid)
	{
		try
		{
			openHelper.getWritableDatabase().delete("messages", KEY_NUMBER + "=? and "+ KEY_MESSAGE_CALL_ID + " = ?", new String[] {num, callid});
			Log.d("DataHelper", "Deleted file entry for failed file for callid:"+callid);
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void deleteFailedFileWhileReceiving()
	{
		try
		{
			// Deletes type-1 file messages (content starting "[file]:") that are marked 404,
			// across all numbers.
			openHelper.getWritableDatabase().delete("messages", KEY_MESSAGE_CONTENT + " like '[file]:%' and "+ KEY_MESSAGE_DELIVERY_STATUS + "=404 and "+KEY_MESSAGE_TYPE + " = 1", null);
			Log.d("DataHelper", "all failed files while receiving");
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void updatePendingFileLogAtStart()
	{
		try
		{
			SQLiteDatabase db =  openHelper.getWritableDatabase();
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_MESSAGE_DELIVERY_STATUS, (short) 404);
			// Any file message not at 200 becomes 404. Rows with a null delivery status are left
			// alone, since NULL != 200 is not true in SQL.
			db.update("messages", initialValues, "messagecontent like '[file]:%' and deliverystatus != 200", null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Type-0 file messages to one number that are marked 404, newest first, with all columns.
	 */
	public Cursor getFailedFileLogForNumber(String num)
	{		
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("messages",
					null,  
					KEY_MESSAGE_CONTENT + " like '[file]:%' and "+KEY_NUMBER+"=? and " + KEY_MESSAGE_DELIVERY_STATUS + " = 404 and " + KEY_MESSAGE_TYPE +"=0", new String[] {num}, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Group counterpart of setMessageDeliveryStatus, updating group_messages by caller ID.
	 */
	public void setGroupMessageDeliveryStatus(String callerid,short deliveryStatus) {
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_MESSAGE_DELIVERY_STATUS, deliveryStatus);
			openHelper.getWritableDatabase().update("group_messages", initialValues, KEY_MESSAGE_CALL_ID+"=?", new String[] {callerid});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Subscribers whose number is in numberSet; placeholders are built as in
	 * getSubsciber(String[]).
	 */
	public Cursor getSubscibersHavingSpecifiedNumbers( String[] numberSet)
	{
		Cursor cur = null;					

		try {
			StringBuilder whereIn = new StringBuilder();
			whereIn.append("(");
			for (int i = 0; i < numberSet.length; i++) {

				if(i==0){
					whereIn.append("?");

				}else{
					whereIn.append(", ");
					whereIn.append("?");
				}
			}
			whereIn.append(")");

			String raw_sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN " +
					whereIn.toString() +" ORDER BY presencestate ASC, name ASC";
			cur = openHelper.getReadableDatabase().rawQuery(raw_sql, numberSet);			
			if (cur != null){    
				int count = cur.getCount();

			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Same query as getSubsciber(String[]): subscribers whose number is not in numberSet.
	 */
	public Cursor getSubscibersExcludingSpecifiedNumbers( String[] numberSet)
	{
		Cursor cur = null;					

		try {
			StringBuilder whereIn = new StringBuilder();
			whereIn.append("(");
			for (int i = 0; i < numberSet.length; i++) {

				if(i==0){
					whereIn.append("?");

				}else{
					whereIn.append(", ");
					whereIn.append("?");
				}
			}
			whereIn.append(")");

			String raw_sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN " +
					whereIn.toString() +" ORDER BY presencestate ASC, name ASC";
			cur = openHelper.getReadableDatabase().rawQuery(raw_sql, numberSet);			
			if (cur != null){    
				int count = cur.getCount();

			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Returns a row for every number in numberSet: stored subscribers first, then placeholder rows
	 * for numbers with no subscriber. With {"111", "222"} and only 111 stored, the result is the
	 * subscriber row for 111, then a placeholder for 222.
	 */
	public Cursor getGroupMembers( String[] numberSet)
	{
		Cursor cur = null;					
		Cursor cur2 = null;	
		try {

			ArrayList<String> groupMembers = new ArrayList<String>();

			StringBuilder whereIn = new StringBuilder();
			whereIn.append("(");
			for (int i = 0; i < numberSet.length; i++) {

				groupMembers.add(numberSet[i]);

				if(i==0){
					whereIn.append("?");

				}else{
					whereIn.append(", ");
					whereIn.append("?");
				}
			}
			whereIn.append(")");

			String raw_sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN " +
					whereIn.toString() +" ORDER BY presencestate ASC, name ASC";
			cur2 = openHelper.getReadableDatabase().rawQuery(raw_sql, numberSet);
			// The placeholder cursor has a leading s_id column the subscriber query lacks, so
			// column positions differ between the two parts; getColumnIndex is resolved by
			// whichever part holds the current row.
			MatrixCursor _c = new MatrixCursor(new String[] {"s_id", "_id", "number","name","lookup_key","presencestate","presencenote" });		

			if (cur2 != null){    
				if(cur2.moveToFirst()){

					do{
						String number = cur2.getString(cur2.getColumnIndex(KEY_NUMBER));
						if(groupMembers.contains(number)){
							// remove drops only the first occurrence, so a number repeated in
							// numberSet still gets one placeholder row.
							groupMembers.remove(number);
						}
					}while(cur2.moveToNext());
				}

				// members not found among subscribers get placeholder rows
				for(String number:groupMembers){
					// Placeholder: both IDs 1001, empty name, the number also used as lookup key,
					// presence 4, empty note.
					_c.addRow(new Object[] {1001, 1001, number, "" , number, 4, ""});
				}
				cur = new MergeCursor(new Cursor[]{cur2, _c});

			}else{
				for(String number:groupMembers){
					_c.addRow(new Object[] {1001, 1001,  number, "" , number, 4, ""});
				}
				cur = new MergeCursor(new Cursor[]{_c});
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * IDs come as comma-separated text, e.g. "4,7,9" deletes three rows one by one; an ID that
	 * matches nothing is simply skipped.
	 */
	public void deleteSMSLogsByDelimitedIDs(String SMSLogIDS){

		List<String> smsIDs = Arrays.asList(SMSLogIDS.split(","));
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			for(int i = 0; i < smsIDs.size(); i++){
				db.delete("sms_log", KEY_ID + " = ?", new String[] {smsIDs.get(i)});
			}
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Deletes all SMS rows whose number matches exactly.
	 */
	public void deleteSMSLogsByContactNumber(String contactNumber){

		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("sms_log", "number = ?", new String[] {contactNumber});
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * One contact's SMS in date order, oldest first; the query uses its own connection, closed in
	 * finally.
	 */
	public Cursor getSmsLogsByContact(String contactNumber)
	{
		Cursor cur = null;
		SQLiteDatabase db = null;					
		try {
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			cur = db.query("sms_log",
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE, KEY_CONTENT},  
					"number=?", new String[]{contactNumber}, null, null, KEY_TIME+" asc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}finally{
			if(db != null)
				db.close();
		}

		return cur;
	}

	/**
	 * Deletes direct messages from this number whose date equals time exactly; time is a long,
	 * concatenated into the clause.
	 */
	public void deleteMessage(String contactNumber, long time){

		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("messages", KEY_NUMBER + " = ?" + " and " +KEY_TIME+" =" + time, new String[] {contactNumber} );
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Same exact match as deleteMessage but on the log table's time column.
	 */
	public void deleteCallLog(String number, long time){

		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("log", KEY_NUMBER + " = ?" + " and " +KEY_LOG_TIME+" =" + time, new String[] {number} );
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Comma-separated log row IDs, deleted one at a time, e.g. "12,15".
	 */
	public void deleteCallLogByDelimitedIDs(String CallLogIDS){

		List<String> callLogIDs = Arrays.asList(CallLogIDS.split(","));
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			for(int i = 0; i < callLogIDs.size(); i++){
				db.delete("log", KEY_ID + " = ?", new String[] {callLogIDs.get(i)});
			}
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * Empties the whole log table, calls and transactions alike.
	 */
	public void deleteAllCallLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from log");
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Deletes every log row whose type is not 3; transaction rows from createTransactionLog have
	 * type 0 and go too.
	 */
	public void deleteVoipCallLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("log", KEY_TYPE + " != " + "'3'", null);
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Deletes only type-3 log rows.
	 */
	public void deleteCalltroughCallLogs(){

		SQLiteDatabase db = null;
		try{

			db =  context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("log", KEY_TYPE + " = " + "'3'", null);
			context.getContentResolver().notifyChange(CALL_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Comma-separated numbers; every direct message with each number is removed.
	 */
	public void deleteIMSLogByDelimitedNumbers(String imsLogNumbers){

		List<String> imsNumbers = Arrays.asList(imsLogNumbers.split(","));
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			for(int i = 0; i < imsNumbers.size(); i++){
				db.delete("messages", KEY_NUMBER + " = ?", new String[] {imsNumbers.get(i)});
			}
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * Empties messages; group_messages is left as it is.
	 */
	public void deleteAllIMSLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from messages");
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Runs the same statement as deleteAllGroupMessageLogs.
	 */
	public void deleteAllGroupMessagesLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from group_messages");
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Comma-separated group IDs; all messages of each group are removed, while group_table rows
	 * stay.
	 */
	public void deleteGroupMessageLogByDelimitedGroupIDs(String groupIDs){

		List<String> gIDs = Arrays.asList(groupIDs.split(","));
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			for(int i = 0; i < gIDs.size(); i++){
				db.delete("group_messages", KEY_GROUP_ID + " = ?", new String[] {gIDs.get(i)});
			}
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	public void deleteAllGroupMessageLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from group_messages");
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Deletes one group's messages whose date equals time exactly.
	 */
	public void deleteGroupMessage(String groupId, long time){

		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.delete("group_messages", KEY_GROUP_ID + " = ?" + " and date =" + time, new String[] {groupId} );
			context.getContentResolver().notifyChange(MESSAGE_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Empties sms_log.
	 */
	public void deleteAllSMSLogs(){

		SQLiteDatabase db = null;
		try{

			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			db.execSQL("delete from sms_log");
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}	
	}

	/**
	 * Comma-separated numbers; each number's SMS rows are deleted one number at a time.
	 */
	public void deleteSMSLogsByDelimitedContactNumbers(String contactNumbers){

		List<String> numbers = Arrays.asList(contactNumbers.split(","));
		SQLiteDatabase db = null;
		try{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
			for(int i = 0; i < numbers.size(); i++){
				db.delete("sms_log", "number = ?", new String[] {numbers.get(i)});
			}
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * Empties seven tables on the shared connection and leaves mobilemoneylog alone. No change
	 * notification is sent and there is no catch, so a failed statement reaches the caller after
	 * the earlier deletes already ran.
	 */
	public void clearAllData()
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from log");
		db.execSQL("delete from sms_log");
		db.execSQL("delete from topuplog");
		db.execSQL("delete from subscriber");
		db.execSQL("delete from messages");
		db.execSQL("delete from group_messages");
		db.execSQL("delete from group_table");
	}

	/**
	 * All mobile-money rows, newest first; null on failure.
	 */
	public Cursor getMobileMoneyLogs( )
	{
		Cursor cur = null;					

		try {
			cur = openHelper.getWritableDatabase().query("mobilemoneylog",
					new String[]{KEY_ID, KEY_TRANSACTION_ID, KEY_NUMBER, KEY_AMOUNT, KEY_STATUS, KEY_TIME},  
					null, null, null, null, KEY_TIME+" desc");
			if (cur != null){    
				int count = cur.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}

		return cur;
	}

	/**
	 * Sets status on rows with this transaction ID, concatenated as an int into the where clause.
	 */
	public void updateMobileMoneyLog(int transactionid,int status) 
	{
		try	{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TRANSACTION_ID, transactionid);
			initialValues.put(KEY_STATUS, status);
			openHelper.getWritableDatabase().update("mobilemoneylog", initialValues, KEY_TRANSACTION_ID+"="+transactionid, null);
			context.getContentResolver().notifyChange(MOBILE_MONEY_LOG_URI, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transaction IDs with status 2 or 3; an empty array when none match and null when the query
	 * fails.
	 */
	public String[] getPendingMobileMoneyID( )
	{
		String[] selectedNumbers = null;
		Cursor cur = null;

		try {
			cur = openHelper.getReadableDatabase().rawQuery("SELECT "+KEY_TRANSACTION_ID+" from mobilemoneylog WHERE "+KEY_STATUS+"=2 or "+KEY_STATUS+"=3", null);
			selectedNumbers = new String[cur.getCount()];
			if(cur.moveToFirst()){
				int i = 0;
				do{
					selectedNumbers[i] = cur.getString(0);
					i++;
				}while(cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return selectedNumbers;
	}

	/**
	 * Inserts one mobile-money row with the entry's ID, number, amount, date and status, then
	 * notifies MOBILE_MONEY_LOG_URI.
	 */
	public void createMobileMoneyLogEntry(MobileMoneyEntry se) 
	{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TRANSACTION_ID, se.mobilemoneyid);
			initialValues.put(KEY_NUMBER, se.number);
			initialValues.put(KEY_AMOUNT, se.amount);
			initialValues.put(KEY_TIME, se.time);
			initialValues.put(KEY_STATUS, se.status);
			openHelper.getWritableDatabase().insert("mobilemoneylog", null, initialValues);	
			context.getContentResolver().notifyChange(MOBILE_MONEY_LOG_URI, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void keepLast50Logs() {
		
	}
}
