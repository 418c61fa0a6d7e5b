/*
 * Abstracts a progress dialog: callers set progress, maximum and title, react to cancel, and hide
 * it.
 */
package com.ralralor.copyevents.b;

import android.content.DialogInterface;

public interface ProgressDialog {
  void setProgress(int progress);

  void setMax(int max);

  void hide();

  void setOnCancelListener(DialogInterface.OnCancelListener l);

  void setTitle(CharSequence title);
}
