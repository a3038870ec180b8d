/*
 * Builds a styled alert Dialog on an activity from values gathered in a Builder. build() makes a
 * new Dialog on each call. It sizes the dialog to 90% of the screen width and picks the icon and
 * title colour from the DialogType. It underlines the link or hides it and wires the stored
 * listeners onto the link view and the two buttons. build() returns null when the builder has no
 * activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public final class DialogProvider {
    /**
     * The byte argument only selects the package-visible constructor, which ignores it.
     */
    public static DialogProvider.Builder newBuilder(Activity activity) {
        return new DialogProvider.Builder(activity, (byte)0);
    }

    /**
     * Chooses the icon and the title colour used by build().
     */
    public enum DialogType {
        ERROR,
        WARNING,
        GREEN
    }

    public static final class Builder {

        Dialog dialog;
        String title;
        String message;
        String link;
        View.OnClickListener okListener;
        View.OnClickListener cancelListener;
        View.OnClickListener linkListener;
        DialogInterface.OnCancelListener cancelHandler;
        Activity activity;

        String okText;
        String cancelText;
        DialogType type;

        boolean cancelable;
        boolean showTitle;
        boolean canceledOnTouchOutside;

        /**
         * Defaults: a WARNING dialog with its title shown that can be cancelled by back or by an
         * outside touch, with no link, no listeners and the layout's own button labels.
         */
        private Builder(Activity activity) {
            this.dialog = null;
            this.title = "";
            this.message = "";
            this.link = null;
            this.okListener = null;
            this.cancelListener = null;
            this.linkListener = null;
            this.cancelHandler = null;
            this.okText = "";
            this.cancelText = "";
            this.type = DialogType.WARNING;
            this.cancelable = true;
            this.showTitle = true;
            this.canceledOnTouchOutside = true;
            this.activity = activity;
        }

        public final Dialog build() {
            if (this.activity == null) {
                return null;
            } else {
                Dialog dialog1 = new Dialog(this.activity);
                // FEATURE_NO_TITLE must come before setContentView.
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.airtel_ok_dialog_layout);
                double screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
                Window window = dialog1.getWindow();
                // Width is 90% of the screen, for example 1080 px gives 972 px.
                window.setLayout((int)(screenWidth * 0.9D), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                dialog1.setCancelable(this.cancelable);
                dialog1.setCanceledOnTouchOutside(this.canceledOnTouchOutside);
                ImageView iconView = (ImageView)dialog1.findViewById(R.id.ivDialogIcon);
                TextView titleView = (TextView)dialog1.findViewById(R.id.tvDialogTitle);
                TextView messageView = (TextView)dialog1.findViewById(R.id.tvDialogMessage);
                TextView linkView = (TextView)dialog1.findViewById(R.id.tvDialogLink);
                Button okButton = (Button)dialog1.findViewById(R.id.bDialogOk);
                Button cancelButton = (Button)dialog1.findViewById(R.id.bDialogCancel);
                // Empty button texts keep the labels defined in the layout.
                if (!TextUtils.isEmpty(this.okText)) {
                    okButton.setText(this.okText);
                }

                if (!TextUtils.isEmpty(this.cancelText)) {
                    cancelButton.setText(this.cancelText);
                }

                if (this.type == DialogType.WARNING) {
                    iconView.setImageResource(R.drawable.ic_dialog_warning);
                    titleView.setTextColor(ContextCompat.getColor(this.activity, R.color.dialogYellow));
                } else if (this.type == DialogType.ERROR) {
                    iconView.setImageResource(R.drawable.ic_dialog_not_allowed);
                    titleView.setTextColor(ContextCompat.getColor(this.activity, R.color.appRed));
                } else if (this.type == DialogType.GREEN) {
                    iconView.setImageResource(R.drawable.ic_dialog_success);
                    titleView.setTextColor(ContextCompat.getColor(this.activity, R.color.appGreen));
                } else {
                    iconView.setImageResource(0);
                }

                titleView.setText(this.title);
                messageView.setText(this.message);
                // A null or whitespace-only link hides the link view entirely.
                if (this.link != null && !this.link.trim().equals("")) {
                    SpannableString underlinedLink = new SpannableString(this.link);
                    underlinedLink.setSpan(new UnderlineSpan(), 0, this.link.length(), 0);
                    linkView.setText(underlinedLink);
                } else {
                    linkView.setVisibility(View.GONE);
                }

                // okListener is set on the link view, not on the OK button.
                if (this.okListener != null) {
                    linkView.setOnClickListener(this.okListener);
                }
                // cancelListener drives the OK button; when it is null, the OK button gets a
                // DismissClickListener bound to this dialog.
                if (this.cancelListener == null) {
                    okButton.setOnClickListener(new DismissClickListener(dialog1));
                } else {
                    okButton.setOnClickListener(this.cancelListener);
                }

                // The cancel button only appears when linkListener is set, and it then runs that
                // listener.
                if (this.linkListener == null) {
                    cancelButton.setVisibility(View.GONE);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(this.linkListener);
                }

                // Runs when the dialog is cancelled, which depends on the cancelable and
                // outside-touch flags set above.
                if (this.cancelHandler != null) {
                    dialog1.setOnCancelListener(this.cancelHandler);
                }

                if (!this.showTitle) {
                    titleView.setVisibility(View.GONE);
                }

                return dialog1;
            }
        }

        /**
         * Exists so that newBuilder can reach the private constructor; the byte is ignored.
         */
        Builder(Activity activity, byte unused) {
            this(activity);
        }
    }
}
