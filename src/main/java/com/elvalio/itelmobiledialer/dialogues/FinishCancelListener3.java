/*
 * Cancel listener that finishes the DialogActivity passed in whenever the dialog it is set on is
 * cancelled, for example by back.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

final class FinishCancelListener3
  implements DialogInterface.OnCancelListener
{
  final DialogActivity activity;

  FinishCancelListener3(DialogActivity paramDialogActivity)
  {
    this.activity = paramDialogActivity;
  }
  
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.activity.finish();
  }
}
