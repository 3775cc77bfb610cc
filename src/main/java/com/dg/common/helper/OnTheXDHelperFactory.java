/*
 * Empty rules, or rules containing "each month", get OnTheXDHelper; all others get the
 * OnTheXDMHelper subclass.
 */
package com.dg.common.helper;

public class OnTheXDHelperFactory {

  public static OnTheXDHelper getInstance(String rule){
    OnTheXDHelper helper = null;
    if("".equals(rule) || rule.contains("each month")){
      helper = new OnTheXDHelper(rule);
    } else {
      helper = new OnTheXDMHelper(rule);
    }
    return helper;
  }
}
