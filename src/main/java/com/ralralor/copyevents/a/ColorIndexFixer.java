package com.ralralor.copyevents.a;

import android.content.ContentValues;

import java.util.regex.Pattern;

/**
 * A workaround for errors about event colors that do not exist for the account
 * or have the wrong type: the event color values are removed.
 */
public class ColorIndexFixer implements ErrorFixer {
  /**
   * Either pattern may appear anywhere in the message since find is used rather than matches.
   */
  private static final Pattern INDEX_PATTERN = Pattern.compile(
      "Color type: \\d+ and index \\d+ does not exist for account");
  private static final Pattern WRONG_TYPE_PATTERN = Pattern.compile(
      "\\d+ color does not exist for account or is the wrong type");

  @Override
  public boolean fix(Exception e, ContentValues values) {
    if (e == null)
      return false;

    String msg = e.toString();
    if (msg == null || (!INDEX_PATTERN.matcher(msg).find() && !WRONG_TYPE_PATTERN.matcher(msg).find()))
      return false;

    // Returns true only if a color key was actually removed, so a repeated call on the same values
    // returns false.
    boolean fixed = false;
    if (values.containsKey("eventColor")) {
      values.remove("eventColor");
      fixed = true;
    }
    if (values.containsKey("eventColor_index")) {
      values.remove("eventColor_index");
      fixed = true;
    }
    return fixed;
  }
}
