/*
 * Builds a plain-text summary of one task and passes it, with the task title, to Share. execute
 * runs composeMessage first, which fills mText; it then creates Share. The summary is built in
 * this order: header fields such as type, dates, priority; then parent, folder, context and tags;
 * then the note and any additional notes; then the active filter and options; then the sub-item
 * tree. Date and time patterns are read from the default preferences, and each folder, context or
 * note DAO is opened for one lookup and destroyed straight after. Parent lookups and the sub-item
 * tree use the task DAO inherited from Sharing.
 */
package com.dg.gtd.android.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dg.common.helper.EveryXTHelper;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.TagHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.Command;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.Priority;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

public class ShareTask extends Sharing implements Command
{
   /**
    * Null until composeMessage runs; each execute rebuilds it from the current task and database
    * state.
    */
   private String mText;
   private final Task mTask;
   
   public ShareTask(Context context, Task task) {
      super(context);
      mTask = task;
   }
   
   @Override
   public void execute()
   {
      // Must come before creating Share, since Share reads mText; a null mText would be
      // concatenated as the word "null".
      composeMessage();
      
      new Share(mContext, mTask.getTitle(), mText).execute();
   }

   private void composeMessage()
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      // The 24-hour preference picks "kk:mm", otherwise "hh:mm aa"; its default is a resource
      // string parsed with Boolean.parseBoolean, so any text other than "true" means 12-hour.
      String timeFormat = prefs.getBoolean(mContext.getString(R.string.key_pref_time_format), Boolean.parseBoolean(mContext.getString(R.string.def_use_24h_format))) 
            ? "kk:mm" : "hh:mm aa"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      String longDateFormat = prefs.getString(mContext.getString(R.string.key_pref_long_date_format), mContext.getString(R.string.def_long_date_format));
      
      StringBuilder builder = new StringBuilder();
      // The type label is found by resolving the type's resId() as a string resource name in this
      // package; if no such resource exists, getIdentifier gives 0 and getString then throws
      // Resources.NotFoundException.
      builder.append(mContext.getString(R.string.task_type)).append(": ").
         append(mContext.getString(mContext.getResources().getIdentifier(TaskType.getTaskType(mTask.getType()).resId(), "string", mContext.getPackageName()))).
         append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
      // The status line appears only for values above Status.None; its label is the string
      // resource named after the Status constant.
      if (mTask.getStatus() > Status.None.value()) {
         builder.append(mContext.getString(R.string.status)).append(": ").append(mContext.getString(mTask.getStatus() == 0 ? R.string.none_explicit : 
            mContext.getResources().getIdentifier(Status.getStatus(mTask.getStatus()).name(), "string", mContext.getPackageName()))).
            append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
      }
      // The date fields are nested. The time line needs a due date and the time flag, the reminder
      // line needs a time, and the repeat line needs a reminder above None. A task with a reminder
      // but no due time therefore shows neither.
      if (mTask.getDueDate() > 0) { 
         builder.append(mContext.getString(R.string.duedate)).append(": ").append(GuiHelper.formatDateOrNone(mContext, mTask.getDueDate(), longDateFormat)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
         if (mTask.isDueTimeSet()) {
            builder.append(mContext.getString(R.string.duetime)).append(": ").append(GuiHelper.formatTimeOrNone(mContext, mTask.getDueDate(), mTask.isDueTimeSet(), timeFormat)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
            if (mTask.getReminder() > Reminder.None.value()) {
               builder.append(mContext.getString(R.string.remind)).append(": ").append(mContext.getString(
                     mTask.getReminder() < 0L ? R.string.none_explicit : mContext.getResources().getIdentifier(Reminder.getReminder(mTask.getReminder()).name(), "string", mContext.getPackageName()))).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
               // An empty repeat string means no repeat, so no label is written.
               if (mTask.getRepeat_new().length() > 0) {
                  builder.append(mContext.getString(R.string.repeat)).append(": "); //$NON-NLS-1$
                  // Repeat kinds ordered before EveryXT print a named label, or the "none" text
                  // when TaskManager reports the task is not recurrent. EveryXT is printed from
                  // its parsed interval by GuiHelper instead.
                  if (Repeat.getRepeat(mTask.getRepeat_new()).ordinal() < Repeat.EveryXT.ordinal())
                  {
                     builder.append(mContext.getString(!TaskManager.isRecurrentEvent(mTask) ? R.string.none_explicit : mContext.getResources().getIdentifier(Repeat.getRepeat(mTask.getRepeat_new()).name(), "string", mContext.getPackageName()))).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                  }
                  if(Repeat.getRepeat(mTask.getRepeat_new()) == Repeat.EveryXT)
                  {
                     builder.append(GuiHelper.getLabel(mContext, new EveryXTHelper(mTask.getRepeat_new()))).append("\n"); //$NON-NLS-1$
                  }
               }
            }
         }
      }
      // Priority is listed only for types TaskType.isFeatured accepts, and only above
      // Priority.None.
      if (TaskType.isFeatured(mTask.getType()) && mTask.getPriority() > Priority.None.value())
         builder.append(mContext.getString(R.string.priority)).append(": ").append(mContext.getString(
               mTask.getPriority() < 0 ? R.string.none_explicit : mContext.getResources().getIdentifier(Priority.getPriority(mTask.getPriority()).name(), "string", mContext.getPackageName()))).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
      // A blank line separates the header fields from the related-entity block below.
      builder.append("\n"); //$NON-NLS-1$
      
      // The parent is labelled with its own type name, for example "Project: Home move"; if its
      // row is missing, nothing is written.
      if (mTask.getParent() > 0)
      {
         Task parent = mTaskDao.findById(mTask.getParent());
         if (parent != null)
            builder.append(mContext.getString(mContext.getResources().getIdentifier(TaskType.getTaskType(parent.getType()).resId(), "string", mContext.getPackageName()))).append(": ").append(parent.getTitle()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }
      // The DAO is destroyed whether or not the folder was found. The same pattern is used for
      // contexts and task notes.
      if (mTask.getFolder() > 0) {
         FolderDAOImpl folderDAOImpl = new FolderDAOImpl(mContext);
         Folder folder = folderDAOImpl.findById(mTask.getFolder());
         if (folder != null)
            builder.append(mContext.getString(R.string.folder)).append(": ").append(folder.getTitle()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
         folderDAOImpl.destroy();
      }
      if (mTask.getContext() > 0) {
         ContextDAOImpl contextDAOImpl = new ContextDAOImpl(mContext);
         GtdContext context = contextDAOImpl.findById(mTask.getContext());
         if (context != null)
            builder.append(mContext.getString(R.string.context)).append(": ").append(context.getTitle()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
         contextDAOImpl.destroy();
      }
      if (mTask.getTag().length() > 0) {
         builder.append(mContext.getString(R.string.tags)).append(": "); //$NON-NLS-1$
         // The stored tag string goes through TagHelper.parseTag rather than being printed raw.
         builder.append(TagHelper.parseTag(mContext, mTask.getTag()));
         builder.append("\n"); //$NON-NLS-1$
      }
      // A blank line comes before the notes section, even when there are no notes.
      builder.append("\n"); //$NON-NLS-1$
      if (mTask.getNote().length() > 0) {
         // The main note is stored as HTML and converted to text; it is followed by a blank line.
         builder.append(mContext.getString(R.string.hint_note)).append(": ").append(GuiHelper.fromHtml(mContext, mTask.getNote(), false)).append("\n\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
      }
      
      TaskNoteDAOImpl taskNoteDAOImpl = new TaskNoteDAOImpl(mContext);
      for (TaskNote taskNote : taskNoteDAOImpl.findByTaskId(mTask.getId())) {
         // Each additional note is stamped with its modified time twice: once in the long date
         // pattern and once in the time pattern, for example "(Mon 3 June @ 14:05): call back".
         builder.append(mContext.getString(R.string.additionalNote)).append(" (").append(GuiHelper.formatDateOrNone(mContext, taskNote.getModified(), longDateFormat)).append(" @ ").append(GuiHelper.formatDateOrNone(mContext, taskNote.getModified(), timeFormat)).append("): ").append(taskNote.getTitle()).append("\n\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
      taskNoteDAOImpl.destroy();
      
      // The tree uses its own empty builder because appendHierarchy adds the sub-items heading
      // only when the builder it gets is empty. Passing the main builder would drop that heading.
      StringBuilder hierarchy = new StringBuilder();
      addFilterOptionsInfo(builder);
      appendHierarchy(mTask, 0, hierarchy);
      // The tree goes last, so it follows the filter and option info. For a task that is neither a
      // project nor a checklist, nothing is added.
      mText = builder.append(hierarchy).toString();
   }
}
