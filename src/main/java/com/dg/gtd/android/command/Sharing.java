package com.dg.gtd.android.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;

import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;

abstract class Sharing
{
   final Context mContext;
   final TaskDAOImpl mTaskDao;
   
   public Sharing(Context context) {
      mContext = context;
      mTaskDao = new TaskDAOImpl(context);
   }
   
   protected void addFilterOptionsInfo(StringBuilder sb) {
      StringBuilder sbFilter = new StringBuilder();
      StringBuilder sbOptions = GuiHelper.getFilterInfo(mContext);
      StringBuilder sbOption = getOptionInfo();
      if (sbOptions != null)
         sbFilter.append(sbOptions);
      if (sbOption != null) {
         if (sbOptions != null)
            sbFilter.append(", ");
         sbFilter.append(getOptionInfo());
      }
      
      if (sbFilter.length() > 0) {
         sbFilter.append("<br/><br/>");
         sb.append(Html.fromHtml(sbFilter.toString()));
      }
   }
   
   protected StringBuilder getOptionInfo()
   {
      SharedPreferences sharedPrefs = ApplUtility.getPreferences(mContext);
      boolean showHidden = sharedPrefs.getBoolean(mContext.getString(R.string.key_pref_hide_until),
            false);
      boolean showCompleted = sharedPrefs.getBoolean(mContext.getString(
            R.string.key_pref_hide_completed), false);

      StringBuilder sb = new StringBuilder();
      if (showHidden) {
         sb.append("<b>").append(mContext.getString(R.string.hideUntil)).append(": </b>");
         sb.append(showHidden ? mContext.getString(R.string.btn_yes) : mContext
               .getString(R.string.btn_no));
      }
      if (showCompleted) {
         if (sb.length() > 0)
            sb.append(", ");
         sb.append("<b>").append(mContext.getString(R.string.pref_hide_completed)).append(": ")
               .append("</b>");
         sb.append(showCompleted ? mContext.getString(R.string.btn_yes) : mContext
               .getString(R.string.btn_no));
      }

      if (showHidden || showCompleted)
         return sb;
      else
         return null;
   }
   
   protected void appendHierarchy(Task task, int paddingLevel, StringBuilder sb)
   {
      Cursor c;
      if (task.getType() == TaskType.PROJECT.value())
      {
         c = mTaskDao.fetchSubTasks(task.getId());
      }
      else if (task.getType() == TaskType.CHECKLIST.value())
      {
         c = mTaskDao.fetchChecklistItems(task.getId());
      }
      else
         return;
      
      if (c != null && c.moveToFirst()) {
         if (sb.length() == 0)
            sb.append(mContext.getString(R.string.share_label_subitems)).append("\n"); //$NON-NLS-1$
         appendHierarchyTree(c, paddingLevel, sb);
         c.close();
      }
   }
   
   protected void appendHierarchyTree(Cursor c, int paddingLevel, StringBuilder sb)
   {
      do {
         Task subTask = mTaskDao.toModel(c);
         
         appendChildInfo(subTask, paddingLevel, sb);
         appendHierarchy(subTask, paddingLevel+1, sb);
      } while (c.moveToNext());
   }
   
   protected void appendChildInfo(Task task, int paddingNode, StringBuilder sb)
   {
      sb.append("\n"); //$NON-NLS-1$
      sb.append("["); //$NON-NLS-1$
      if (task.getCompleted() > 0)
         sb.append("x"); //$NON-NLS-1$
      else 
         sb.append(" "); //$NON-NLS-1$
      sb.append("] "); //$NON-NLS-1$
      String space = new String(new char[paddingNode]).replace("\u0000", "  "); //$NON-NLS-1$ //$NON-NLS-2$
      sb.append(space).append(task.getTitle());
   }
}
