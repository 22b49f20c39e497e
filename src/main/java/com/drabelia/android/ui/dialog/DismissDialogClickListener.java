package com.drabelia.android.ui.dialog;

import android.content.DialogInterface;

/** A simple class that dismisses dialogs when the neutral button is clicked */
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // Positive and negative clicks leave the dialog open here.
    if (which == DialogInterface.BUTTON_NEUTRAL) {
      dialogInterface.dismiss();
    }
  }

}
