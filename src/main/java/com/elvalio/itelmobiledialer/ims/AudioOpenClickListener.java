package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.File;

/**
 * Opens a stored audio file; a missing file only shows a toast, and a null path does nothing.
 */
final class AudioOpenClickListener implements View.OnClickListener {
    final SendMessageActivity.MessageAdapter holder;
    final String path;

    AudioOpenClickListener(SendMessageActivity.MessageAdapter holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                holder.openFile(file);
            } else {
                Toast.makeText(holder.activity.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
