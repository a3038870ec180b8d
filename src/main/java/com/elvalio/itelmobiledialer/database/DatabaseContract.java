package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.UUID;

/**
 * The app's database: the chat messages, the contacts' presence and the group chats. Whoever writes
 * a table notifies its URI, so open loaders reload.
 * <p>
 * messages: number, groupid (null in a one-to-one chat), messagecontent ("[file]:path" for a file),
 * date (ms), messagetype (0 sent, 1 received, 2 system), deliverystatus (-1 trying, 100 pending,
 * 200 sent, 404 failed, 1000 file in transfer). presence: number, presencestate (1 online, 2 busy,
 * 3 away, 4 offline), presencenote. groups: groupid, name, owner and active (1 or 0), members
 * (";"-joined numbers).
 */
public class DatabaseContract extends SQLiteOpenHelper {
	public static final Uri MESSAGES_URI = Uri.parse("content://com.elvalio.itelmobiledialer/messages");
	public static final Uri PRESENCE_URI = Uri.parse("content://com.elvalio.itelmobiledialer/presence");

	private static DatabaseContract instance;
	private final Context context;

	/**
	 * The application context is kept, so the single instance holds no activity.
	 */
	public static synchronized DatabaseContract getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseContract(context.getApplicationContext());
		}
		return instance;
	}

	private DatabaseContract(Context context) {
		super(context, "mobiledialer.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// date is in milliseconds and, with _id, orders each chat.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, groupid TEXT,"
				+ " messagecontent TEXT, date INTEGER, messagetype INTEGER, deliverystatus INTEGER)");
		db.execSQL("CREATE TABLE presence (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " presencestate INTEGER, presencenote TEXT)");
		db.execSQL("CREATE TABLE groups (groupid TEXT PRIMARY KEY, name TEXT, owner INTEGER, active INTEGER,"
				+ " members TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The newest limit messages of the one-to-one chat with number, oldest first. */
	public Cursor getMessages(String number, int limit) {
		// groupid IS NULL keeps group messages out of the one-to-one chat.
		return newest("number = ? AND groupid IS NULL", number, limit);
	}

	/** The newest limit messages of the group chat, oldest first. */
	public Cursor getGroupMessages(String groupId, int limit) {
		return newest("groupid = ?", groupId, limit);
	}

	private Cursor newest(String where, String value, int limit) {
		// The inner query takes the newest limit rows and the outer one puts them back oldest
		// first: dates 1, 2, 3 with limit 2 give 2, 3. _id breaks ties within one millisecond.
		return getReadableDatabase().rawQuery("SELECT * FROM (SELECT * FROM messages WHERE " + where
				+ " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
				new String[] { value == null ? "" : value, String.valueOf(limit) });
	}

	public Cursor queryPresence() {
		// The whole table, all columns, in no set order.
		return getReadableDatabase().query("presence", null, null, null, null, null, null);
	}

	/** 1 when the number is online, else 0. */
	public int getOnlineStatus(String number) {
		return getPresenceStatus(number) == 1 ? 1 : 0;
	}

	/** The number's presence state, -1 when it has none. */
	public int getPresenceStatus(String number) {
		String state = value("SELECT presencestate FROM presence WHERE number = ?", number);
		// A row whose presencestate is NULL also gives -1.
		return state == null ? -1 : Integer.parseInt(state);
	}

	public String getGroupName(String groupId) {
		return value("SELECT name FROM groups WHERE groupid = ?", groupId);
	}

	public String[] getGroupMembers(String groupId) {
		String members = value("SELECT members FROM groups WHERE groupid = ?", groupId);
		// A missing or empty list gives no members; "a;b;" gives a and b, since split drops
		// trailing empties.
		return members == null || members.length() == 0 ? new String[0] : members.split(";");
	}

	public int getGroupOwnerFlag(String groupId) {
		String owner = value("SELECT owner FROM groups WHERE groupid = ?", groupId);
		// 1 means this user owns the group; 0 also when the group is unknown.
		return owner == null ? 0 : Integer.parseInt(owner);
	}

	public int getGroupActiveFlag(String groupId) {
		String active = value("SELECT active FROM groups WHERE groupid = ?", groupId);
		return active == null ? 0 : Integer.parseInt(active);
	}

	private String value(String sql, String argument) {
		// A null argument cannot be bound, so it gives null without a query.
		if (argument == null) {
			return null;
		}
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { argument });
		try {
			// Only the first row counts; a number with several presence rows gives whichever comes
			// first.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Adds a messages row and returns its id. */
	public long insertMessage(String number, String groupId, String content, int type, int status) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("groupid", groupId);
		values.put("messagecontent", content);
		values.put("date", System.currentTimeMillis());
		values.put("messagetype", type);
		values.put("deliverystatus", status);
		// insert returns -1 when the row is not written; the change is notified either way.
		long id = getWritableDatabase().insert("messages", null, values);
		// Notified after the write, so loaders on MESSAGES_URI reload with the new row.
		context.getContentResolver().notifyChange(MESSAGES_URI, null);
		return id;
	}

	public void setDeliveryStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("deliverystatus", status);
		getWritableDatabase().update("messages", values, "_id = ?", new String[] { String.valueOf(id) });
		context.getContentResolver().notifyChange(MESSAGES_URI, null);
	}

	/** Adds a group that this user owns and takes part in, and returns its new id. */
	public String createGroup(String members, String name) {
		// A random UUID, so the groupid key does not repeat.
		String groupId = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put("groupid", groupId);
		values.put("name", name);
		values.put("owner", 1);
		values.put("active", 1);
		values.put("members", members);
		getWritableDatabase().insert("groups", null, values);
		return groupId;
	}

	/** Sets one column of a group: "name", "members" or "active". */
	public void updateGroup(String groupId, String column, Object value) {
		ContentValues values = new ContentValues();
		// Every value is stored as text, 0 as "0"; column is used as given, so it must be a groups
		// column.
		values.put(column, String.valueOf(value));
		getWritableDatabase().update("groups", values, "groupid = ?", new String[] { groupId });
	}

	/** Keeps the digits only; null stays null. */
	public String normalizeNumber(String number) {
		// "+44 20-7946" gives "44207946".
		return number == null ? null : number.replaceAll("\\D", "");
	}
}
