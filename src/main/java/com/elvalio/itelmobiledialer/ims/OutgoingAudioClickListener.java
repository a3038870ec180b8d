/*
 * Click handler for a message row, holding the adapter and the file path captured when the row was
 * bound. Opening the file itself is left to MessageAdapter.openFile.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.File;

/**
 * Opens the message's file; a missing file only shows a toast, and a null path does nothing.
 */
final class OutgoingAudioClickListener implements View.OnClickListener {
    final SendMessageActivity.MessageAdapter adapter;
    final String path;

    OutgoingAudioClickListener(SendMessageActivity.MessageAdapter adapter, String path) {
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        if (path != null) {
            File file = new File(path);
            // Existence is checked at click time, so a file deleted after the row was built is
            // reported instead of opened.
            if (file.exists()) {
                adapter.openFile(file);
            } else {
                Toast.makeText(adapter.activity.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
