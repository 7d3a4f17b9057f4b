/*
 * Dialog button listener whose onClick ignores every button, holding the MainActivity passed to
 * its constructor.
 */
package com.fenrivik.simplemagnifier;

import android.content.DialogInterface;

class DialogOnClickListenerOne implements DialogInterface.OnClickListener {
final MainActivity owner;
  
  DialogOnClickListenerOne(MainActivity owner)
  {
    this.owner = owner;
  }
  
  public void onClick(DialogInterface dialog, int whichButton) {}
}
