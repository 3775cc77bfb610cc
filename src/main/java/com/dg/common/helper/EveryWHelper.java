/*
 * Parses a weekday repeat rule such as "Every Mon, Wed" into its first word ("Every") and the day
 * tokens ["Mon", "Wed"]. Each setValue call parses again. A string that Repeat does not classify
 * as this rule type falls back to DEFAULT, with isSet cleared.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class EveryWHelper {

  public static final String DEFAULT = "Every Mon";
  private String value;
  private String literal1;
  private String[] days;
  private boolean isSet = false;

  public EveryWHelper(String param) {
    this.setValue(param);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    isSet = true;
    splitString();
  }

  public String getLiteral1() {
    return literal1;
  }

  public void setLiteral1(String literal1) {
    this.literal1 = literal1;
  }

  public String[] getDays() {
    return days;
  }

  public void setDays(String[] day) {
    this.days = day;
  }

  public void clear() {
    isSet = false;
  }

  public boolean isSet() {
    return isSet;
  }

  private void splitString() {
    if (Repeat.EveryW != Repeat.getRepeat(value)) {
      value = DEFAULT;
      isSet = false;
    }
    StringTokenizer st = new StringTokenizer(value, " ");
    try {
      literal1 = st.nextToken();
      List<String> tempDays = new ArrayList<String>();
      while (st.hasMoreElements()) {
        String day = st.nextToken();
        if (day.contains(",")) {
          // Only the text before the first comma is kept, so "Wed," becomes "Wed" but "Mon,Wed"
          // yields just "Mon".
          tempDays.add(day.substring(0, day.indexOf(",")));
        } else {
          tempDays.add(day);
        }
      }
      days = tempDays.toArray(new String[0]);
    } catch (NoSuchElementException nsee) {
      // setValue marks isSet true again while it parses DEFAULT, so the flag is cleared only after
      // that call returns.
      setValue(DEFAULT);
      isSet = false;
    }
  }
}
