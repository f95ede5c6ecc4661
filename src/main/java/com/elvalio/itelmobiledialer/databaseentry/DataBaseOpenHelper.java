/*
 * Creates and migrates an Android SQLite schema holding call, SMS, subscriber, message, group,
 * top-up and mobile money tables. onCreate builds the tables, and when the database still reports
 * version 0 it hands off to onUpgrade, which advances one version at a time through
 * migrateToVersion and its per-version routines. Those routines share a few helpers:
 * addColumnInTable appends a column, recreateTable and updateColumnName rebuild a table through a
 * _temp copy, and deleteTable drops one. The helpers log and swallow SQL errors, so a migration
 * keeps going after a statement fails.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

	private String TAG = "DataBaseOpenHelper";
	/**
	 * Returned by getDatabaseName on platforms below API 14.
	 */
	private String name;
	/**
	 * Target schema version from the constructor; onCreate receives no version, so it passes this
	 * one to onUpgrade when it replays the migrations.
	 */
	private int newVersion;

	public DataBaseOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
		newVersion = version;
		this.name = name;
		Log.d(TAG, "DataBaseOpenHelper: ");
	}

	/**
	 * Every statement uses "if not exists", so tables that are already there are left as they are.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate: ");

		// create tables

		String sql = "create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)";
		db.execSQL(sql);

		sql = "create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)";
		db.execSQL(sql);

		sql = "create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null,"
				+ " presencestate integer not null default 4, presencenote text,subscriberimagehash text)";
		db.execSQL(sql);

		sql = "create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, "
				+ "deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)";
		db.execSQL(sql);

		sql = "create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)";
		db.execSQL(sql);

		sql = "create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)";
		db.execSQL(sql);

		sql = "create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, "
				+ "deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)";
		db.execSQL(sql);

		sql = "create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)";
		db.execSQL(sql);

		// The framework stores the new version only after onCreate returns, so on a fresh database
		// this is true and every migration runs over the tables just created; statements that fail
		// against that shape are logged by the helpers and skipped.
		if (db.getVersion() == 0) { // user is using a very old version... he
									// needs to upgrade to the latest version
			Log.i(TAG,
					"onCreate user is using a very old version... he needs to upgrade to the latest version");

			// upgrade to latest version
			this.onUpgrade(db, 0, newVersion);
		}
	}

	/**
	 * Applies migrations strictly in sequence, each building on the last. Example: oldVersion 3
	 * and newVersion 6 run migrateToVersion(4), (5), then (6). When newVersion is not greater than
	 * oldVersion nothing runs. An exception that escapes here rolls back the upgrade transaction
	 * the framework opened.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade oldVersion: " + oldVersion + " newVersion: "
				+ newVersion);

		if (newVersion > oldVersion) {

			int version = oldVersion; // the next version needs to be upgrade
										// from this version

			while (version < newVersion) {

				// Incrementing before the call means the routine for oldVersion itself is not
				// rerun; starting from 0, the first call is for version 1, which migrateToVersion
				// ignores.
				version = version + 1;

				migrateToVersion(db, version);
			}
		}
	}

	/**
	 * Only versions 2 to 6 have routines; 1 and anything above 6 reach default and change nothing,
	 * so raising the version without a new case changes no schema.
	 */
	private void migrateToVersion(SQLiteDatabase db, int version) {

		switch (version) {

		case 2: {
			migrateToVersion2(db);
		}
			break;

		case 3: {
			migrateToVersion3(db);
		}
			break;
		case 4: {
			migrateToVersion4(db);
		}
			break;
		case 5: {
			migrateToVersion5(db);
		}
			break;
		case 6: {
			migrateToVersion6(db);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Existing rows read an empty string in the new columns rather than NULL; if a column already
	 * exists, the failed ALTER is logged and skipped.
	 */
	private void migrateToVersion6(SQLiteDatabase db) {

		addColumnInTable(db, "log", "call_rate", "text", "''");
		addColumnInTable(db, "log", "operator", "text", "''");
	}

	/**
	 * Rebuilds log with an autoincrement _id, gives sms_log a type column, renames time to date in
	 * log, sms_log and topuplog, and drops contacts. The order matters: sms_log must gain type
	 * before its rebuild, because the copy selects type from the old table.
	 */
	private void migrateToVersion2(SQLiteDatabase db) {
		Log.i(TAG, "migrating to version 2");

		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<String> columnTypes = new ArrayList<String>();

		// For 'Call Log' Table

		// give the call log table an auto increment primary key

		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("type");
		columnTypes.add("integer not null");

		columnNames.add("time");
		columnTypes.add("integer not null");

		columnNames.add("duration");
		columnTypes.add("integer not null");

		// Every listed column must exist in the old log; if the copy fails, the rows go with the
		// dropped temp table and log is left empty in the new shape.
		recreateTable(db, "log", columnNames, columnTypes);

		// add a type column to the sms log table
		addColumnInTable(db, "sms_log", "type",
				"integer not null", "0");

		// rename the time field of the call log to date
		columnNames.clear();
		columnTypes.clear();

		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("type");
		columnTypes.add("integer not null");

		columnNames.add("time");
		columnTypes.add("integer not null");

		columnNames.add("duration");
		columnTypes.add("integer not null");

		// Index 3 is the time entry, so the copy becomes INSERT INTO log(_id, number, type, date,
		// duration) SELECT _id, number, type, time, duration FROM log_temp.
		updateColumnName(db, "log", columnNames, columnTypes,
				3, "date");

		// For 'Sms Log' Table
		columnNames.clear();
		columnTypes.clear();

		// modify the time field to become date
		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("time");
		columnTypes.add("integer not null");

		columnNames.add("content");
		columnTypes.add("text not null");

		columnNames.add("type");
		columnTypes.add("integer not null");

		updateColumnName(db, "sms_log", columnNames, columnTypes,
				2, "date");

		// For 'Topup Log' Table
		columnNames.clear();
		columnTypes.clear();

		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("topupid");
		columnTypes.add("integer not null");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("amount");
		columnTypes.add("text not null default 0");

		columnNames.add("status");
		columnTypes.add("integer not null");

		columnNames.add("time");
		columnTypes.add("integer not null");

		// Index 5 is time, the last entry, so topuplog keeps its other columns and gets date in
		// that position.
		updateColumnName(db, "topuplog", columnNames, columnTypes,
				5, "date");

		// remove the contacts table
		deleteTable(db, "contacts");
	}

	/**
	 * Adds name to subscriber, then gives messages a received column filled from date and rebuilds
	 * messages so received is integer not null with no default, as onCreate defines it.
	 */
	private void migrateToVersion3(SQLiteDatabase db) {
		Log.i(TAG, "migrating to version 3");

		// add column name to Subscriber Table
		addColumnInTable(db, "subscriber", "name", "text", "''");

		// add column received to the Messages Table and fill it from date
		try {
			// SQLite refuses to add a NOT NULL column without a non-null default, hence DEFAULT 0
			// before the UPDATE copies each row's date. Both share one try, so if the ALTER fails,
			// for example because received exists, the UPDATE is skipped too.
			db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
			db.execSQL("UPDATE messages SET received = date;");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// recreate the Messages Table
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<String> columnTypes = new ArrayList<String>();

		columnNames.add("callerid");
		columnTypes.add("text primary key");

		columnNames.add("_id");
		columnTypes.add("integer default 100");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("messagetype");
		columnTypes.add("integer not null default 2");

		columnNames.add("deliverystatus");
		columnTypes.add("integer not null default 1");

		columnNames.add("date");
		columnTypes.add("integer not null");

		columnNames.add("messagecontent");
		columnTypes.add("text not null");

		columnNames.add("notification");
		columnTypes.add("integer");

		columnNames.add("received");
		columnTypes.add("integer not null");

		// The copy selects received, so it relies on the column added above; the rebuilt column
		// has no default, so later inserts must supply it.
		recreateTable(db, "messages", columnNames, columnTypes);

	}

	/**
	 * Creates the two group tables, then rebuilds subscriber by hand so it gains
	 * subscriberimagehash while keeping its rows.
	 */
	private void migrateToVersion4(SQLiteDatabase db) {
		Log.i(TAG, "migrating to version 4");

		// create Group_Table and Group_Messages Table
		db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
		db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, "
				+ "deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");

		// recreate the Subscriber Table with a subscriberimagehash column and
		// move the earlier data into it

		String tempTableName = "temp_sub";
		// These statements have no try, so a failure, such as temp_sub already existing or
		// subscriber lacking a listed column, throws out of onUpgrade.
		db.execSQL("create table " + tempTableName + "(_id integer, number text primary key not null, name text, lookup_key text not null,"
				+ " presencestate integer not null default 4, presencenote text,subscriberimagehash text)");

		// subscriberimagehash is absent from both lists, so copied rows get NULL there.
		String sql = "INSERT INTO " + tempTableName + " (_id, number, name, lookup_key, presencestate, presencenote)"
				+ " SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber";

		db.execSQL(sql);

		// delete the earlier Subscriber Table
		sql = "DROP TABLE subscriber";
		db.execSQL(sql);

		sql = "ALTER TABLE " + tempTableName + " RENAME TO subscriber";
		db.execSQL(sql);

		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<String> columnTypes = new ArrayList<String>();

		columnNames.add("_id");
		columnTypes.add("integer");

		columnNames.add("number");
		columnTypes.add("text primary key not null");

		columnNames.add("name");
		columnTypes.add("text");

		columnNames.add("lookup_key");
		columnTypes.add("text not null");

		columnNames.add("presencestate");
		columnTypes.add("integer not null default 4");

		columnNames.add("presencenote");
		columnTypes.add("text");

		columnNames.add("subscriberimagehash");
		columnTypes.add("text");

		recreateTable(db, "subscriber", columnNames, columnTypes);
	}

	/**
	 * topupid and status become text here. Listed columns missing from the old table, such as
	 * validity, details and prod_id, are added first, since the copy selects the same names.
	 */
	private void migrateToVersion5(SQLiteDatabase db) {
		// Handle TopUp log table
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<String> columnTypes = new ArrayList<String>();
		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("topupid");
		columnTypes.add("text");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("amount");
		columnTypes.add("text not null default 0");

		columnNames.add("status");
		columnTypes.add("text not null");

		columnNames.add("date");
		columnTypes.add("integer not null");

		columnNames.add("validity");
		columnTypes.add("text not null");

		columnNames.add("details");
		columnTypes.add("text not null");

		columnNames.add("prod_id");
		columnTypes.add("text not null");

		// ADD COLUMN needs a non-null default for a NOT NULL column, so existing rows take ''.
		addColumnInTable(db, "topuplog", "validity", "text not null", "''");
		addColumnInTable(db, "topuplog", "details", "text not null", "''");
		addColumnInTable(db, "topuplog", "prod_id", "text not null", "''");

		// Under SQLite's text affinity, integer topupid and status values are stored in text form
		// in the rebuilt table.
		recreateTable(db, "topuplog", columnNames, columnTypes);

		// Handle Call Log table
		columnNames.clear();
		columnTypes.clear();

		// The log rebuild copies every listed column from the old log table, e.g. call_cost and
		// country_code, which are added first; date is copied into the new time column.
		columnNames.add("_id");
		columnTypes.add("integer primary key autoincrement");

		columnNames.add("number");
		columnTypes.add("text not null");

		columnNames.add("type");
		columnTypes.add("integer not null");

		columnNames.add("date");
		columnTypes.add("integer not null");

		columnNames.add("duration");
		columnTypes.add("integer not null");

		columnNames.add("call_cost");
		columnTypes.add("text");

		columnNames.add("call_type");
		columnTypes.add("text");

		columnNames.add("log_view_type");
		columnTypes.add("integer not null");

		columnNames.add("prod_name");
		columnTypes.add("text");

		columnNames.add("amount");
		columnTypes.add("text");

		columnNames.add("transactionid");
		columnTypes.add("text");

		columnNames.add("details");
		columnTypes.add("text");

		columnNames.add("validity");
		columnTypes.add("text");

		columnNames.add("status");
		columnTypes.add("text");

		columnNames.add("call_id");
		columnTypes.add("text");

		columnNames.add("country_code");
		columnTypes.add("text");

		// Starts at index 5 because _id through duration exist in every earlier log. log_view_type
		// is integer not null and so needs the non-null default 0; the nullable columns get NULL.
		for (int i = 5; i < columnNames.size(); i++) {
			addColumnInTable(db, "log", columnNames.get(i), columnTypes.get(i),
					"log_view_type".equals(columnNames.get(i)) ? "0" : "NULL");
		}

		// Index 3 is the date entry here, the reverse of the time-to-date rename in
		// migrateToVersion2.
		updateColumnName(db, "log", columnNames, columnTypes, 3, "time");
	}

	/** added because "getDatabaseName" not supported before api 14 */
	@SuppressLint("NewApi")
	@Override
	public String getDatabaseName() {
		if (Build.VERSION.SDK_INT >= 14)
			return super.getDatabaseName();
		else
			return name;
	}

	/**
	 * Rebuilds tableName with the listed columns, renaming the one at columnNameIndexToUpdate:
	 * columns holds the new definitions, columns1 the insert target names and columns2 the names
	 * selected from the old table, and they differ only at that index. Every listed name must
	 * exist in the old table; an index outside the list renames nothing.
	 */
	public void updateColumnName(SQLiteDatabase db, String tableName,
			ArrayList<String> updatedColumnNames, ArrayList<String> updatedColumnTypes,
			int columnNameIndexToUpdate, String newColumnName) {
		// The old table is parked under the name plus _temp, e.g. log_temp; a table already
		// holding that name makes the rename fail.
		String tempName = tableName + "_temp";
		String columns = "";
		String columns1 = "";
		String columns2 = "";
		int size = updatedColumnNames.size();// number of column

		for (int i = 0; i < size; i++) {
			if (i != 0) {
				columns += ",";
				columns1 += ", ";
				columns2 += ", ";
			}

			if (i == columnNameIndexToUpdate) {
				columns += newColumnName + " " + updatedColumnTypes.get(i);
				columns1 += newColumnName;
				columns2 += updatedColumnNames.get(i);
			}

			else {
				columns += updatedColumnNames.get(i) + " " + updatedColumnTypes.get(i);
				// updated colums from old table data in new table;
				columns1 += updatedColumnNames.get(i);
				columns2 += updatedColumnNames.get(i);
			}
		}

		// The finally block drops the temp table whether or not the copy worked: if the insert
		// fails, the old rows go with it and the new table stays empty; if the rename fails, the
		// original table is untouched and the failed DROP is only logged.
		try {
			// temp table
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempName + ";");
			// create table
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns + ");");
			// insert data
			db.execSQL("INSERT INTO " + tableName + "(" + columns1 + ") SELECT " + columns2 + " FROM " + tempName + ";");

		}

		catch (SQLiteException e) {
			Log.e(TAG, "Could not create or Open the database");
		}

		finally {
			try {
				db.execSQL("DROP TABLE " + tempName + ";");
			}

			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Rebuilds tableName with a new column list, which can change types and constraints that
	 * SQLite's ALTER TABLE cannot; each name is both inserted and selected, so all must exist in
	 * the old table. It follows the same rename, create, copy and drop steps as updateColumnName.
	 */
	public void recreateTable(SQLiteDatabase db, String tableName,
			ArrayList<String> updatedColumnNames, ArrayList<String> updatedColumnTypes) {
		String tempName = tableName + "_temp";
		String columns = "";
		String columns1 = "";

		int size = updatedColumnNames.size();// number of column

		for (int i = 0; i < size; i++) {
			if (i != 0) {
				columns += ",";
				columns1 += ", ";
			}

			columns += updatedColumnNames.get(i) + " " + updatedColumnTypes.get(i);
			columns1 += updatedColumnNames.get(i);
		}

		try {
			String sql = "ALTER TABLE " + tableName + " RENAME TO " + tempName + ";";
			Log.i(TAG, "recreateTable- SQl: " + sql);

			// temp table
			db.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns + ");";
			Log.i(TAG, "recreateTable- SQl: " + sql);

			// create table
			db.execSQL(sql);

			sql = "INSERT INTO " + tableName + "(" + columns1 + ") SELECT "
					+ columns1 + " FROM " + tempName + ";";
			Log.i(TAG, "recreateTable- SQl: " + sql);

			// insert data
			db.execSQL(sql);

		}

		catch (SQLiteException e) {
			Log.e(TAG, "Could not create or Open the database");
		}

		finally {
			try {
				db.execSQL("DROP TABLE " + tempName + ";");
			}

			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * defaultValue goes into the SQL as written, so text defaults carry their own quotes ("''"
	 * gives DEFAULT ''). A failing ALTER, such as for a column that already exists, is logged and
	 * ignored, so migrations can request a column without checking first.
	 */
	public void addColumnInTable(SQLiteDatabase db, String tableName,
			String columnName, String dataType, String defaultValue) {
		try {

			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
					+ columnName + " " + dataType + " DEFAULT " + defaultValue
					+ ";");

		} catch (SQLiteException e) {

			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the query runs and finds at least one sqlite_master row; an
	 * SQLiteException or a null cursor yields false.
	 */
	public boolean checkTableInDatabase(SQLiteDatabase db, String tableName) {
		boolean returnvalue = false;

		try {
			String sql = "SELECT * FROM sqlite_master WHERE type = " + "'table' "
					+ "AND name = " + tableName;

			Cursor cursor = db.rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					returnvalue = true;
				}
				cursor.close();
			}
		}

		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}

		return returnvalue;

	}

	/**
	 * Errors such as a missing table are logged and ignored, so migrateToVersion2 continues when
	 * contacts is absent.
	 */
	public void deleteTable(SQLiteDatabase db, String tableName) {
		try {

			db.execSQL("DROP TABLE " + tableName + ";");
		}

		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

}
