/*
 * Countdown that ticks once a second for the clip's total length and pushes the player's current
 * position to the item's progress bar.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;

final class PlaybackCountdownTimer extends CountDownTimer {
    final SendMessageActivity.AudioPlayer owner;
    final SendMessageActivity.AudioItem callback;
    long elapsedMillis;

    PlaybackCountdownTimer(SendMessageActivity.AudioPlayer owner, long total, int index, SendMessageActivity.AudioItem callback) {
        super(total, 1000);
        this.owner = owner;
        // The starting index seeds elapsedMillis, which then grows by 1000 on each tick. The
        // progress shown comes from the player, not from this counter.
        this.elapsedMillis = index;
        this.callback = callback;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        elapsedMillis += 1000;
        callback.setProgress(owner.getCurrentPosition());
    }

    @Override
    public final void onFinish() {

    }
}
