/*
 * Copies the text selected in the owning dialog's activity text view to the system clipboard and
 * shows a short confirmation toast. It then closes the activity's popup, whether or not anything
 * was copied. The text view, the clipboard service and the popup are all reached through the
 * owner's activity field.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class CopyTextClickListener implements View.OnClickListener {
    /**
     * Only used to reach the activity that holds the text view and the popup.
     */
    final TextDialog owner;

    CopyTextClickListener(TextDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int selectionStart = this.owner.activity.textView.getSelectionStart();
        int selectionEnd = this.owner.activity.textView.getSelectionEnd();
        String selectedText;
        // Equal start and end means nothing is selected, so the copy and the toast are skipped but
        // the popup still closes.
        if(selectionEnd != selectionStart) {
            // A backward selection has its start after its end.
            selectedText = this.owner.activity.textView.getText().toString().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
            try {
                // Devices before API 11 only offer the text-only clipboard
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ((ClipboardManager) this.owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(selectedText);
                }
                else {
                    ((android.content.ClipboardManager) this.owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", selectedText));
                }

                Toast.makeText(this.owner.activity.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.owner.activity.popup.dismiss();
    }
}
