/*
 * When an audio clip finishes, resets the player and returns its list item to the idle state:
 * progress at zero, play button restored and the full duration shown.
 */
package com.elvalio.itelmobiledialer.ims;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final SendMessageActivity.AudioPlayer player;
    final SendMessageActivity.AudioItem callback;

    PlaybackCompletionListener(SendMessageActivity.AudioPlayer player, SendMessageActivity.AudioItem callback) {
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // The field is reset, not the MediaPlayer parameter, which shadows it.
        this.player.reset();
        this.callback.setProgress(0);
        this.callback.resetPlayButton();
        this.callback.updateDurationText(this.callback.durationMillis);
    }
}
