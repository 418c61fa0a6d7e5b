/*
 * Counts the events read, written, ignored, failed and deleted during one sync, and turns the
 * counts into a localized summary. The fields are package-private, so code in this package updates
 * them. The wording of the summary is chosen by SyncConfig.mode.
 */
package com.ralralor.copyevents.b;

import android.content.Context;

import com.ralralor.copyevents.R;

public class SyncCounts {
  int read = 0;
  int written = 0;
  int ignored = 0;
  int errors = 0;
  int deleted = 0;

  /**
   * True only when all five counters are zero.
   */
  public boolean isEmpty() {
    return read == 0 && written == 0 && ignored == 0 && errors == 0 && deleted == 0;
  }

  /**
   * Joins the written part and the error part; every piece ends with a space except the mirror
   * deletion text.
   */
  public String describe(Context c, SyncConfig config) {
    return describeWritten(c, config) + describeErrors(c, config);
  }

  /**
   * Copy and mirror share the "copied" plurals, and an unknown mode gives an empty string. The
   * count is passed twice because it picks the plural form and also fills the format argument.
   */
  public String describeWritten(Context c, SyncConfig config) {
    String description = "";
    if (written > 0) {
      int id = 0;
      if ("copy".equals(config.mode)) {
        id = R.plurals.resultsCopied;
      } else if ("mirror".equals(config.mode)) {
        id = R.plurals.resultsCopied;
      } else if ("move".equals(config.mode)) {
        id = R.plurals.resultsMoved;
      }
      if (id != 0) {
        description += c.getResources().getQuantityString(id, written, written) + " ";
      }
    } else {
      int id = 0;
      if ("copy".equals(config.mode) || "mirror".equals(config.mode)) {
        id = R.string.noResultsCopied;
      } else if ("move".equals(config.mode)) {
        id = R.string.noResultsMoved;
      }
      if (id != 0) {
        description += c.getString(id) + " ";
      }
    }
    return description;
  }

  /**
   * Ignored events are reported in every mode, while deletions are reported only in mirror mode.
   */
  public String describeErrors(Context c, SyncConfig config) {
    String description = "";

    if (ignored > 0) {
      description += c.getResources().getQuantityString(R.plurals.resultExisted, ignored, ignored) + " ";
    }

    if (errors > 0) {
      int id = 0;
      if ("copy".equals(config.mode) || "mirror".equals(config.mode)) {
        id = R.plurals.resultCopyFailed;
      } else if ("move".equals(config.mode)) {
        id = R.plurals.resultMoveFailed;
      }
      if (id != 0) {
        description += c.getResources().getQuantityString(id, errors, errors) + " ";
      }
    }

    if ("mirror".equals(config.mode) && deleted > 0) {
      description += c.getResources().getQuantityString(R.plurals.resultMirrorDeleted, deleted, deleted);
    }

    return description;
  }

  @Override
  public String toString() {
    return "Counts{" +
        "read=" + read +
        ", written=" + written +
        ", ignored=" + ignored +
        ", errors=" + errors +
        ", deleted=" + deleted +
        '}';
  }
}
