/*
 * Click listener that finishes the DialogActivity given to its constructor on any click, without
 * dismissing a dialog first.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

final class FinishClickListener8
  implements View.OnClickListener
{
  final DialogActivity activity;

  FinishClickListener8(DialogActivity paramDialogActivity)
  {
    this.activity = paramDialogActivity;
  }
  
  public final void onClick(View paramView)
  {
    this.activity.finish();
  }
}
