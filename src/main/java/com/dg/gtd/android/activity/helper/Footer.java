/*
 * Declares no members and is implemented by FooterImpl.
 */
package com.dg.gtd.android.activity.helper;

public interface Footer {

}
