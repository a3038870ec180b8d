/*
 * Static helpers shared by the chat and cache tests. reset drops the database and local broadcast
 * manager singletons and registers one Provider for both the contacts and media authorities.
 * insert and message write rows straight into the database, listen and extras capture the local
 * broadcasts a screen sends, and send posts one broadcast and runs the main looper. waitFor polls
 * a condition while loader threads finish. Tests call reset before inserting, so rows go into the
 * fresh database.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DatabaseContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the chat tests share: a fresh database and broadcast manager, rows written as the core
 * writes them, the dialer commands the chat sends, and a phone book and media store that answer
 * every query with the one row in Provider.row.
 */
public class ChatFixture {

	public static void reset() throws Exception {
		// Nulling both singletons makes the next getInstance build new ones for the current test
		// application, so rows and receivers from earlier tests are gone.
		clear(DatabaseContract.class, "instance");
		clear(LocalBroadcastManager.class, "mInstance");
		Provider.row.clear();
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Sets a static field to null by reflection; the null owner passed to set means it only works
	 * on static fields.
	 */
	public static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Takes column and value pairs and stores each value as its String form, so 3 is written as
	 * "3" and numeric columns rely on SQLite's type affinity; an odd count throws on the last key.
	 */
	public static void insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		DatabaseContract.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(table, null, values);
	}

	/**
	 * Writes one message row with the given number, content, date, type and delivery status.
	 */
	public static void message(String number, String content, long date, int type, int status) {
		insert("messages", "number", number, "messagecontent", content, "date", date, "messagetype", type,
				"deliverystatus", status);
	}

	/** The intents sent on the action from now on. */
	public static List<Intent> listen(String action) {
		// Filled as broadcasts arrive, so callers read it after the sends they expect.
		final List<Intent> intents = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(action));
		return intents;
	}

	/** The values of the extra in the intents that carry it, in the order they came, whatever else was sent between them. */
	public static List<Object> extras(List<Intent> intents, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Intent intent : intents) {
			if (intent.hasExtra(key)) {
				// Read through getExtras so the value keeps its own type, whether string, integer
				// or boolean.
				values.add(intent.getExtras().get(key));
			}
		}
		return values;
	}

	public static void send(String action, String key, Object value) {
		Intent intent = new Intent(action);
		// Integer and Boolean keep their extra types; any other value is cast to String, so a
		// different type throws ClassCastException.
		if (value instanceof Integer) {
			intent.putExtra(key, (Integer) value);
		} else if (value instanceof Boolean) {
			intent.putExtra(key, (Boolean) value);
		} else {
			intent.putExtra(key, (String) value);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		idle();
	}

	public static void idle() {
		// Runs the tasks queued on the Robolectric main looper, where receivers and loader results
		// are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the loaders' background threads finish until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 checks 10 ms apart, about five seconds in all, idling the main looper each
		// time; the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	/** Opens the chat and waits for its first messages. */
	public static ActivityController<SendMessageActivity> open(Intent intent) throws Exception {
		ActivityController<SendMessageActivity> controller = Robolectric.buildActivity(SendMessageActivity.class, intent).setup();
		final SendMessageActivity activity = controller.get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter gets its cursor once the first load has been delivered.
				return activity.messageAdapter.getCursor() != null;
			}
		});
		return controller;
	}

	/**
	 * Answers every query with a cursor over the requested projection: no rows while row is empty,
	 * otherwise one row whose values are looked up by column name, with null for names missing
	 * from row. Writes change nothing and report no result.
	 */
	public static class Provider extends ContentProvider {
		/**
		 * Static and shared by every Provider instance and both authorities, so tests clear it
		 * before use.
		 */
		public static final Map<String, String> row = new HashMap<String, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The projection's length is read, so a query without a projection fails; callers must
			// name their columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (!row.isEmpty()) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
