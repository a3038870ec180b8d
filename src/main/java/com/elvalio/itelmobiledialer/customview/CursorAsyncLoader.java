package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of one cursor that a subclass queries in loadCursor; like CursorLoader it keeps the last
 * cursor, closes the ones it replaces and loads again when the URI given to registerObserver
 * changes.
 */
public abstract class CursorAsyncLoader extends AsyncTaskLoader<Cursor> {
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private Cursor cursor;

	public CursorAsyncLoader(Context context) {
		super(context);
	}

	public abstract Cursor loadCursor();

	public void registerObserver(Cursor cursor, Uri uri) {
		cursor.registerContentObserver(observer);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
	}

	@Override
	public void deliverResult(Cursor data) {
		// Nothing takes a result after reset, so it is closed here.
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		Cursor old = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The old cursor is closed only after the new one is delivered, and never when the same
		// cursor comes again.
		if (old != null && old != data && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			// A kept cursor is delivered at once; a new load runs only on a content change or when
			// nothing is kept.
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		// A cancelled load's cursor reaches nobody and is closed.
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancels a running load before the kept cursor is closed.
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
