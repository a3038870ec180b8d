/*
 * Press-and-hold recording: touching down on the record button starts a recording and lifting the
 * finger stops it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

final class RecordTouchListener implements View.OnTouchListener {
    final SoundRecorderFragment fragment;

    RecordTouchListener(SoundRecorderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View arg0, MotionEvent arg1) {
        if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.startRecording();
        }
        if (arg1.getAction() == MotionEvent.ACTION_UP) {
            fragment.stopRecording();
        }
        // Returning true consumes the DOWN event, which is what lets the later UP event reach this
        // listener.
        return true;
    }
}
