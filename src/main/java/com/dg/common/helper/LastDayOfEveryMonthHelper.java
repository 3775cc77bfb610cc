/*
 * Parses last-day-of-month rules, either the plain "Last day of every month" or a counted form
 * such as "Last day of every 2 months", which gives x 2 and literal2 "months". Another repeat type
 * is replaced by DEFAULT with isSet false and returns early, leaving x unchanged.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

public class LastDayOfEveryMonthHelper { 

  public static final String DEFAULT = "Last day of every month";
  public static final String LITERAL_1="Last day of every ";
  public static final String LITERAL_2="month";
  private String value;
  private String literal1=LITERAL_1;
  private int x;
  private String literal2=LITERAL_2;
  private boolean isSet = false;

  public LastDayOfEveryMonthHelper(String value){
    this.setValue(value);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    this.isSet = true;
    this.splitString();
  }

  public String getLiteral1() {
    return literal1;
  }

  public void setLiteral1(String literal1) {
    this.literal1 = literal1;
  }

  public String getLiteral2() {
    return literal2;
  }

  public void setLiteral2(String literal2) {
    this.literal2 = literal2;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void clear(){
    isSet = false;
  }

  public boolean isSet() {
    return isSet;
  }

  private void splitString(){
    if(Repeat.LastDayOfEveryXM!=Repeat.getRepeat(value)){
      this.value = DEFAULT;
      this.isSet = false;
      return;
    }
    // split takes a regex, but the literal has no special characters, so parts[1] is simply the
    // text after it.
    String parts[] = value.split(LITERAL_1);
    try{
      // The plain "month" form skips parsing and leaves x at its default 0.
      if(!parts[1].equals(LITERAL_2)){
        String subParts[] = parts[1].split(" ");
        this.x = Integer.valueOf(subParts[0]);
        this.literal2 = subParts[1];
      }
      isSet = true;
    } catch(NumberFormatException nfe){
      // A non-numeric count falls back to x 1 and still counts as set.
      this.x=1;
      isSet = true;
    } 
  }
}
