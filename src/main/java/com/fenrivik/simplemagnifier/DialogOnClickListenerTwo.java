package com.fenrivik.simplemagnifier;

import android.content.DialogInterface;

/**
 * Dialog button handler that ignores clicks; it only holds the given owner.
 */
class DialogOnClickListenerTwo implements DialogInterface.OnClickListener {
final MainActivity$1 owner;
  
  DialogOnClickListenerTwo(MainActivity$1 owner)
  {
    this.owner = owner;
  }
  
  public void onClick(DialogInterface dialog, int whichButton) {}
}
