/*
 * Stores every phone call state change in the app preferences, under the offhook key, so other
 * code can tell whether a call is under way. The raw state number is saved; since CALL_STATE_IDLE
 * is 0, any nonzero value means ringing or offhook, and the notification builder then picks the
 * silent reminder channel.
 */
package com.dg.gtd.android.intent;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;

/**
 * Checks the state of offhook when a new call starts or ends, 
 * and sets an indicator in the user preferences.
 */
public class MyPhoneStateListener extends PhoneStateListener {

	static final String TAG = "MyPhoneStateListener";
	/**
	 * Must be non-null before the first callback, because each branch reads preferences and
	 * strings through it.
	 */
	Context context = null;
	
	public MyPhoneStateListener(Context context) {
		super();
		this.context = context;
	}

	public void onCallStateChanged(int state,String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		SharedPreferences preferences = ApplUtility.getPreferences(context);
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:{
				Log.d(TAG, "DGT DEBUG: CALL STATE IDLE");
				// Writing 0 here lets later notifications use the normal reminder channel again.
				preferences.edit()
					.putInt(context.getString(R.string.key_pref_call_state_offhook), state)
					.commit();
				break;
			}

			case TelephonyManager.CALL_STATE_OFFHOOK:{
				Log.d(TAG, "DGT DEBUG: CALL STATE OFFHOOK");
				preferences.edit()
					.putInt(context.getString(R.string.key_pref_call_state_offhook), state)
					.commit();
				break;
			}

			// Ringing stores 1, so it also counts as a call in progress.
			case TelephonyManager.CALL_STATE_RINGING:{
				Log.d(TAG, "DGT DEBUG: CALL STATE RINGING");
				preferences.edit()
				.putInt(context.getString(R.string.key_pref_call_state_offhook), state)
				.commit();
			} 
			
		}
	}
}
