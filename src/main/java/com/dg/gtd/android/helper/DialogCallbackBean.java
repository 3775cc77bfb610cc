/*
 * Empty base type for dialog results; subclasses add their own fields.
 */
package com.dg.gtd.android.helper;

public class DialogCallbackBean {
}
