package com.elvalio.itelmobiledialer.dialogues;

import android.util.Log;
import android.view.View;

/**
 * Logs the click, dismisses the activity's dialog first, then finishes the activity.
 */
final class LogDismissFinishClickListener
  implements View.OnClickListener
{
  final DialogActivity activity;

  LogDismissFinishClickListener(DialogActivity paramDialogActivity)
  {
    this.activity = paramDialogActivity;
  }
  
  public final void onClick(View paramView)
  {
    Log.e("DialogActivity", "SIPProvider, onClick in DialogActivity");
    // The dialog is dismissed before finish so it is not left attached to a finishing activity.
    this.activity.dialog.dismiss();
    this.activity.finish();
  }
}
