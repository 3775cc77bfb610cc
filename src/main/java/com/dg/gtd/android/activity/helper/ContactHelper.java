/*
 * Reads the task's metainf JSON, whose DGT_META object carries a contact _id and a phone number,
 * and opens either the contact or the dialer from it.
 */
package com.dg.gtd.android.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dg.gtd.common.model.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactHelper {

	/**
	 * Invoke the contact associated with this task
	 */
	public static void invokeContact(Context context, Task task) throws JSONException {
		JSONObject attribute = new JSONObject(task.getMetainf());
		JSONObject jsonObject = attribute.getJSONObject("DGT_META");
		// A missing DGT_META object or _id key makes org.json throw JSONException, which
		// propagates to the caller.
		String id = jsonObject.getString("_id");

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
		context.startActivity(intent);
	}

	public static void startCall(Context context, Task task) throws JSONException {
		JSONObject attribute = new JSONObject(task.getMetainf());
		JSONObject jsonObject = attribute.getJSONObject("DGT_META");
		String phoneNumber = jsonObject.getString("number");
		Uri uri = Uri.parse("tel:" + phoneNumber);
		// ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
		Intent quickDial = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(quickDial);
	}
}
