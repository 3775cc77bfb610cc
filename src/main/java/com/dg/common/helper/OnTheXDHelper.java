/*
 * Parses an nth-weekday rule such as "The 2nd Tue of each month" into literal1 "The", ordinal
 * "2nd" and day "Tue". Words after the day are not read. months stays "1" unless set, and
 * DateHelper steps that many months when a found date is not later than the start. rebuildValue
 * joins the parts with the fixed "of each month" ending and parses the result again. A string of
 * another repeat type falls back to DEFAULT with isSet cleared.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OnTheXDHelper {

  public static final String DEFAULT = "The 1st Mon of each month";
  private String value;
  private String literal1 = "The";
  private final String literal2 = "of each month";
  private String ordinal;
  private String day;
  private String months = "1";
  private boolean isSet = false;

  public OnTheXDHelper(String otxdString) {
    this.setValue(otxdString);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String argValue) {
    this.value = argValue;
    this.isSet = true;
    this.splitString();
  }

  public String getLiteral1() {
    return literal1;
  }

  public void setLiteral1(String literal1) {
    this.literal1 = literal1;
  }

  public String getOrdinal() {
    return ordinal;
  }

  public void setOrdinal(String ordinal) {
    this.ordinal = ordinal;
  }

  public String getDay() {
    return day;
  }

  public void setDay(String day) {
    this.day = day;
  }

  public String getMonths() {
    return months;
  }

  public void setMonths(String months) {
    this.months = months;
  }

  public void clear(){
    isSet = false;
  }

  public boolean isSet() {
    return isSet;
  }

  /**
   * Protected so that a subclass, such as the one the factory builds, can parse its own format;
   * setValue and rebuildValue both call it.
   */
  protected void splitString() {
    if(Repeat.OnTheXD!=Repeat.getRepeat(value)){
      this.value = DEFAULT;
      this.isSet = false;
    }
    StringTokenizer st = new StringTokenizer(value, " ");
    try {
      this.literal1 = st.nextToken();
      this.ordinal = st.nextToken();
      this.day = st.nextToken();
    } catch(NoSuchElementException nsee) {
      // The nested setValue sets isSet to true, so it is cleared afterward.
      this.setValue(DEFAULT);
      isSet = false;
    }
  }

  /**
   * Any months text in the old value is lost because the ending is always "of each month", and
   * setValue parses the new string again.
   */
  public String rebuildValue(){
    StringBuilder builder = new StringBuilder(this.getLiteral1());
    this.setValue(builder.append(" ").append(this.getOrdinal())
        .append(" ").append(this.getDay()).append(" ").append(this.literal2).toString());
    return this.getValue();
  }

}
