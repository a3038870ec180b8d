/*
 * Singleton cache of presence rows that a loader fills. The first getInstance builds the cache,
 * and its constructor starts the loader. Later calls restart the loader only after a reset, and
 * take the caller's context and LoaderManager. The callbacks set loadState to 1 when the loader is
 * created and to 0 once rows are indexed. On reset they set it back to -1 and clear both maps.
 * PresenceCursorLoader reaches the database through the callbacks' cache() accessor.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.database.PresenceEntry;

import java.util.HashMap;

/**
 * Process-wide cache of presence rows, indexed by id and by number and filled by a loader. The
 * context and LoaderManager of the caller that last started a load are kept.
 */
public final class PresenceCache {
	
	/**
	 * Loader id; both callbacks act only on loaders that carry this id.
	 */
	private static final int PHONEBOOK_LOADER_PRESENCE = 6276;
	
	private Context context;
	private LoaderManager loaderManager;
	private PresenceLoaderCallbacks loaderCallbacks;
	
	/**
	 * Package-visible so PresenceCursorLoader can run its query through it.
	 */
	DatabaseContract presenceDatabase;
	private HashMap<Long, PresenceEntry> presenceById = null;
	private HashMap<String, PresenceEntry> presenceByNumber = null;
	
	// -1: not loaded, 1: loading, 0: loaded
	private int loadState = -1;
	
	private static PresenceCache instance = null;
	
	private PresenceCache(Context context, LoaderManager loaderManager) {
		this.context = context;
		this.loaderManager = loaderManager;
		
		presenceDatabase = DatabaseContract.getInstance(this.context);
		
		presenceById = new HashMap<Long, PresenceEntry>();
		presenceByNumber = new HashMap<String, PresenceEntry>();
		
		loaderCallbacks = new PresenceLoaderCallbacks();
		// If this manager holds no loader with the id yet, initLoader calls onCreateLoader, which
		// sets loadState to 1.
		this.loaderManager.initLoader(PHONEBOOK_LOADER_PRESENCE, null, loaderCallbacks);
	}
	
	/**
	 * A load that is in progress (1) or finished (0) is left untouched; only state -1 restarts
	 * with the new context and manager.
	 */
	public static PresenceCache getInstance(Context context, LoaderManager loaderManager) {
		if (instance == null) {
			instance = new PresenceCache(context, loaderManager);
		} else if (instance.loadState == -1) {
			instance.context = context;
			instance.loaderManager = loaderManager;
			instance.loaderManager.restartLoader(PHONEBOOK_LOADER_PRESENCE, null, instance.loaderCallbacks);
		}
		
		return instance;
	}
	
	final class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks {
		
		PresenceCache cache() {
			return PresenceCache.this;
		}
		
		@Override
		public final void onLoadFinished(Loader loader, Object cursor) {
			Cursor data = (Cursor) cursor;
			switch (loader.getId()) {
			case PHONEBOOK_LOADER_PRESENCE:
				// Clearing first means rows that left the table also vanish from both maps on each
				// reload.
				presenceById.clear();
				presenceByNumber.clear();
				if (data != null && data.moveToFirst()) {
					do {
						PresenceEntry entry = new PresenceEntry();
						entry.id = data.getInt(data.getColumnIndex(BaseColumns._ID));
						entry.number = data.getString(data.getColumnIndex("number"));
						entry.presenceState = data.getInt(data.getColumnIndex("presencestate"));
						entry.presenceNote = data.getString(data.getColumnIndex("presencenote"));
						
						synchronized (presenceById) {
							presenceById.put(Long.valueOf(entry.id), entry);
						}
						synchronized (presenceByNumber) {
							// When rows share a number, the last one wins here, while every row
							// stays in presenceById under its own id.
							presenceByNumber.put(entry.number, entry);
						}
					} while (data.moveToNext());
				}
				// Also reached for a null or empty cursor, so an empty result still counts as
				// loaded.
				loadState = 0;
				break;
			}

		}
		
		@Override
		public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Marks the cache as loading as soon as the loader is built, before any rows arrive.
			loadState = 1;
			
			return new PresenceCursorLoader(this, context);
		}
		
		@Override
		public final void onLoaderReset(Loader loader) {
			switch (loader.getId()) {
			case PHONEBOOK_LOADER_PRESENCE:
				// Returning to -1 lets the next getInstance restart the loader.
				loadState = -1;
				presenceById.clear();
				presenceByNumber.clear();
				break;
			}
		}
	}
}
