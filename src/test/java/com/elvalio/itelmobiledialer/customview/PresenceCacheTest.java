/*
 * Checks that the presence cache fills two maps from the presence table, one keyed by number and
 * one by row id, and empties them when the activity holding its loader is destroyed. It then
 * reloads through the next activity's loader manager and drops a deleted row once the presence URI
 * reports a change. Loading runs on loader threads, so the test reads private fields by reflection
 * and polls them with waitFor until they settle.
 */
package com.elvalio.itelmobiledialer.customview;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.database.PresenceEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PresenceCacheTest {

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = PresenceCache.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	@Test
	public void loadsThePresenceRowsAndReloadsAfterAResetAndAChange() throws Exception {
		reset();
		// Nulling the static instance makes getInstance build a new cache over the database reset
		// just above, rather than reuse one left by an earlier test.
		clear(PresenceCache.class, "instance");
		insert("presence", "number", "5550100", "presencestate", 3, "presencenote", "lunch");
		ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = first.get();
		final PresenceCache cache = PresenceCache.getInstance(activity, activity.getSupportLoaderManager());
		Callable<Boolean> loaded = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A loadState of zero is the condition for a finished load; the same callable is
				// reused after the second activity attaches.
				return (Integer) field(cache, "loadState") == 0;
			}
		};
		waitFor(loaded);
		Map<String, PresenceEntry> byNumber = field(cache, "presenceByNumber");
		final Map<Long, PresenceEntry> byId = field(cache, "presenceById");
		assertEquals("lunch", byNumber.get("5550100").presenceNote);
		// Row id 1 is the only row inserted so far into the freshly reset table.
		assertEquals(3, byId.get(1L).presenceState);

		// the first screen is gone; the next one's loader manager loads again
		first.destroy();
		// These are the same map objects fetched before the destroy, so later assertions see the
		// reloaded contents through these references.
		assertTrue(byNumber.isEmpty());
		insert("presence", "number", "5550101", "presencestate", 1);
		activity = Robolectric.setupActivity(FragmentActivity.class);
		assertSame(cache, PresenceCache.getInstance(activity, activity.getSupportLoaderManager()));
		waitFor(loaded);
		assertEquals(2, byNumber.size());
		// The second insert receives row id 2.
		assertEquals("5550101", byId.get(2L).number);

		// a deleted row leaves the cache when the presence changes
		Application app = RuntimeEnvironment.getApplication();
		DatabaseContract.getInstance(app).getWritableDatabase().delete("presence", "number = ?", new String[] { "5550100" });
		// The delete writes straight to the database, not through a content resolver, so the test
		// sends the change notification on the presence URI itself.
		app.getContentResolver().notifyChange(DatabaseContract.PRESENCE_URI, null);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return byId.size() == 1;
			}
		});
		assertFalse(byNumber.containsKey("5550100"));
	}
}
