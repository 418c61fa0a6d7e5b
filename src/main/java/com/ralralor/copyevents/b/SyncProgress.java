/*
 * Gives access to the sync counts, the progress dialog and the current progress value.
 */
package com.ralralor.copyevents.b;

public interface SyncProgress {
  void setCounts(SyncCounts counts);

  ProgressDialog getDialog();

  int getProgress();
}
