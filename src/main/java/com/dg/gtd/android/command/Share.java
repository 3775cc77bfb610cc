/*
 * Sends a title and body to an app the user picks from the system share chooser, with the title as
 * subject and again atop the body.
 */
package com.dg.gtd.android.command;

import android.content.Context;
import android.content.Intent;

import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.Command;

public class Share implements Command
{
   private final Context mContext;
   private final String mTitle;
   private final String mText;
   
   public Share(Context context, String title, String text) {
      mContext = context;
      mTitle = title;
      mText = text;
   }
   
   @Override
   public void execute()
   {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
      // For title "Buy milk" and text "2 litres" the body is "Buy milk", a blank line, then "2
      // litres".
      shareIntent.putExtra(Intent.EXTRA_TEXT, mTitle + "\n\n" + mText);
      shareIntent.setType("text/plain");
      mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.menu_share)));
   }
}
