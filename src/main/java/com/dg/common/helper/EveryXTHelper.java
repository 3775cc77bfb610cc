/*
 * Parses an every-X rule of the form "Every <count> <unit>", e.g. "Every 3 week" gives literal
 * "Every", x 3 and unit "week". A string of another repeat type is replaced by DEFAULT, and a
 * missing token or a non-numeric count parses DEFAULT instead. In both cases isSet ends false.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class EveryXTHelper { 

  public static final String DEFAULT = "Every 1 day";
  private String value;
  private String literal;
  private int x;
  private String unitOfTime;
  private boolean isSet = false;



  public EveryXTHelper(String value){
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

  public String getLiteral() {
    return literal;
  }

  public void setLiteral(String literal1) {
    this.literal = literal1;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public String getUnitOfTime() {
    return unitOfTime;
  }

  public void setUnitOfTime(String repeat) {
    this.unitOfTime = repeat;
  }  

  public void clear(){
    isSet = false;
  }

  public boolean isSet() {
    return isSet;
  }

  private void splitString(){
    if(Repeat.EveryXT!=Repeat.getRepeat(value)){
      this.value = DEFAULT;
      this.isSet = false;
    }
    StringTokenizer st = new StringTokenizer(value," ");
    try{
      this.literal = st.nextToken();
      // Integer.valueOf throws NumberFormatException for text such as "three", which the catch
      // below handles.
      this.x = Integer.valueOf(st.nextToken());
      this.unitOfTime = st.nextToken();
    } catch(NumberFormatException nfe){
      // The nested setValue sets isSet to true, so it must be cleared after that call.
      this.setValue(DEFAULT);
      isSet = false;
    } catch(NoSuchElementException nsee){
      this.setValue(DEFAULT);
      isSet = false;
    }
  }
}
