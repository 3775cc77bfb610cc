package com.dg.gtd.android.utility;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtility {
	public static Bitmap decodeResource(Activity activity, int resourceId) {
		
		Bitmap returnValue = null;
		
		// A resource id of 0 yields a blank 100x100 bitmap, and no lookup is made.
		if(0 == resourceId) {
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
		}

		// obtain package name of the activity's package
	    String packageName = activity.
	        getPackageManager().
	        resolveActivity(activity.getIntent(), 0).
	        activityInfo.applicationInfo.packageName;

	    Resources res = activity.getResources();
	    // use resource and the packageName to construct the URI for the resource
	    Uri uri = Uri.parse("android.resource://" + packageName +
	        "/drawable/" + res.getResourceEntryName(resourceId));

	    try (InputStream imageStream = activity.getContentResolver().openInputStream(uri)) {
	        returnValue = BitmapFactory.decodeStream(imageStream);
	    } catch (FileNotFoundException fnfe) {
	        // If the stream cannot be opened, the method falls back to the same blank 100x100
	        // bitmap.
	        returnValue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
	    } catch (IOException ignored) {
	        // Only closing failed; the decoded bitmap is kept.
	    }
	    
	    return returnValue;
    }
}
