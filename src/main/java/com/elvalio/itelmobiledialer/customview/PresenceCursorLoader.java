/*
 * Background loader for presence rows. It queries through the owning cache's database and passes
 * the cursor and the presence URI to registerObserver. A failed query is logged and yields a null
 * cursor, which onLoadFinished treats as an empty result.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.database.DatabaseContract;

final class PresenceCursorLoader extends CursorAsyncLoader {

	final PresenceCache.PresenceLoaderCallbacks callbacks;
	
	PresenceCursorLoader (PresenceCache.PresenceLoaderCallbacks callbacks, Context context)
	{
		super(context);
		this.callbacks = callbacks;
	}
	
	@Override
	public final Cursor loadInBackground() {
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor() {
		Cursor cursor = null;
		try {
			cursor = this.callbacks.cache().presenceDatabase.queryPresence();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		if (cursor != null) {
			// Counting the rows makes the query run now, on the loader's background thread, rather
			// than later on the main thread.
			cursor.getCount();
			registerObserver(cursor, DatabaseContract.PRESENCE_URI);
		}

		return cursor;
	}

}
