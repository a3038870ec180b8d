/*
 * Click listener that only dismisses the Dialog given to its constructor; the activity showing it
 * stays open.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener
  implements View.OnClickListener
{
  final Dialog dialog;

  DismissClickListener(Dialog paramDialog)
  {
    this.dialog = paramDialog;
  }
  
  public final void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}
