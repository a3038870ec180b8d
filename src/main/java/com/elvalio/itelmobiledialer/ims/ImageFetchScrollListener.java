/*
 * Pauses the activity's image loader while the message list is flung and resumes it on every other
 * scroll state, so images load only when scrolling slows.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.widget.AbsListView;

final class ImageFetchScrollListener implements AbsListView.OnScrollListener {
    final SendMessageActivity activity;

    ImageFetchScrollListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both idle and touch scrolling resume loading; only a fling pauses it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            Log.d("Mkhan", "Image fetcher paused");
            activity.imageLoader.setPaused(true);
        } else {
            Log.d("Mkhan", "Image fetcher resumed");
            activity.imageLoader.setPaused(false);
        }
    }

    /**
     * Scroll positions are not needed, so this callback does nothing.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
