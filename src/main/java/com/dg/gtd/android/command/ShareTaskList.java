/*
 * Shares a whole task list: one of three constructors fixes the title, and execute builds the body
 * and passes both to Share. composeMessage writes the active filter and options, picks the task
 * query that matches the list type, and writes the rows as an indented checkbox tree through
 * Sharing's recursion. Each of the three constructors opens folder and goal DAOs, but only the
 * entity-id constructor uses them, to read the folder or goal name at once. An unsupported list
 * type throws IllegalStateException.
 */
package com.dg.gtd.android.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.Command;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;

public class ShareTaskList extends Sharing implements Command
{
   /**
    * Read when composeMessage runs, for the preferences of the recently-changed lists.
    */
   private SharedPreferences mPrefs;
   private final FolderDAOImpl mFolderDao;
   private final GoalDAOImpl mGoalDao; 
   private String mTitle;
   private String mText;
   
   private final TaskListType mTaskListType;
   /**
    * Set only by the entity-id constructor; in the other two it stays 0, which is the id queried
    * for FOLDERS or GOALS.
    */
   private long mEntityId;
   
   public ShareTaskList(Context context, TaskListType taskListType) {
      super(context);
      
      mFolderDao = new FolderDAOImpl(context);
      mGoalDao = new GoalDAOImpl(context);
      mTaskListType = taskListType;
      // The title is the "list" label plus the quoted string resource named after the enum
      // constant, for example List "HOTLIST" resolved to its display text.
      mTitle = context.getString(context.getResources().getIdentifier("list", "string", context.getPackageName())) + //$NON-NLS-1$ //$NON-NLS-2$
            " \"" + context.getString(context.getResources().getIdentifier(taskListType.name(), "string", context.getPackageName())) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   }
   
   public ShareTaskList(Context context, TaskListType taskListType, String title) {
      super(context);
      
      mFolderDao = new FolderDAOImpl(context);
      mGoalDao = new GoalDAOImpl(context);
      mTaskListType = taskListType;
      // Uses the caller's text inside the quotes instead of a resource lookup.
      mTitle = context.getString(context.getResources().getIdentifier("list", "string", context.getPackageName())) + //$NON-NLS-1$ //$NON-NLS-2$
            " \"" + title + "\""; //$NON-NLS-1$ //$NON-NLS-2$
   }
   
   /**
    * Accepts only FOLDERS or GOALS: getListTypeName throws for other types before the title is
    * built, and getListTitle loads the name now from the DAO.
    */
   public ShareTaskList(Context context, TaskListType taskListType, long entityId) {
      super(context);
      
      mFolderDao = new FolderDAOImpl(context);
      mGoalDao = new GoalDAOImpl(context);
      mTaskListType = taskListType;
      mEntityId = entityId;
      mTitle = context.getString(getListTypeName()) +
            " \"" + getListTitle() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
   }

   @Override
   public void execute()
   {
      // Fills mText, which Share reads when it is created.
      composeMessage();
      
      new Share(mContext, mTitle, mText).execute();
   }

   private void composeMessage()
   {
      mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      StringBuilder builder = new StringBuilder();
      Cursor c = null;
      // The filter and option summary comes first, even when the list turns out to be empty.
      addFilterOptionsInfo(builder);
         // Each list type maps to one DAO query. FOLDERS and GOALS filter by the entity id on
         // their column, and any other type throws.
         if (mTaskListType.equals(TaskListType.ALL))
            c = mTaskDao.fetchFilteredTasks();
         else if (mTaskListType.equals(TaskListType.HOTLIST))
            c = mTaskDao.fetchHotTasks();
         else if (mTaskListType.equals(TaskListType.TODAY))
            c = mTaskDao.fetchTodayTasks();
         else if (mTaskListType.equals(TaskListType.STARRED))
            c = mTaskDao.fetchStarredTasks();
         else if (mTaskListType.equals(TaskListType.INBOX))
            c = mTaskDao.fetchInboxTasks();
         else if (mTaskListType.equals(TaskListType.COMPLETED))
            c = mTaskDao.fetchCompletedTasks();
         else if (mTaskListType.equals(TaskListType.FOLDERS))
            c = mTaskDao.fetchFilteredCustomTaskList(Task.Column.FOLDER.value(), mEntityId);
         else if (mTaskListType.equals(TaskListType.GOALS))
            c = mTaskDao.fetchFilteredCustomTaskList(Task.Column.GOAL.value(), mEntityId);
         else if (mTaskListType.equals(TaskListType.PROJECTS))
            c = mTaskDao.fetchProjects();
         else if (mTaskListType.equals(TaskListType.CHECKLISTS))
            c = mTaskDao.fetchChecklistsAndSubChecklists();
         else if (mTaskListType.equals(TaskListType.RECENTLY_ADDED))
            c = mTaskDao.fetchRecentlyAdded(mPrefs.getInt(mContext.getString(R.string.key_pref_recently_added), Integer.valueOf(mContext.getString(R.string.def_pref_recently_changed))));
         else if (mTaskListType.equals(TaskListType.RECENTLY_MODIFIED))
            c = mTaskDao.fetchRecentlyModified(mPrefs.getInt(mContext.getString(R.string.key_pref_recently_modified), Integer.valueOf(mContext.getString(R.string.def_pref_recently_changed))));
         else if (mTaskListType.equals(TaskListType.ACTIVE_ALARMS))
            c = mTaskDao.fetchActiveAlarms();
         else
            throw new IllegalStateException();
         
         // The finally block closes the cursor even if building the tree throws partway through.
         try {
            // The sub-items heading and tree are written only when the query returns at least one
            // row; otherwise the body holds only the filter info.
            if (c != null && c.moveToFirst()) {
               builder.append(mContext.getString(R.string.share_label_subitems)).append("\n"); //$NON-NLS-1$
               // Starts at depth 0; each project or checklist row then recurses into its children
               // one level deeper.
               appendHierarchyTree(c, 0, builder);
            }
         } finally {
            if (c != null)
               c.close();
         }
         
         mText = builder.toString();
   }
   
   /**
    * Returns the label resource used as the title prefix for entity lists.
    */
   private int getListTypeName()
   {
      if (mTaskListType.equals(TaskListType.FOLDERS))
         return R.string.folder;
      else if (mTaskListType.equals(TaskListType.GOALS))
         return R.string.goal;
      else
         throw new IllegalStateException();
   }
   
   private String getListTitle()
   {
      // Calls getTitle directly on the DAO result, so the entity must exist when the constructor
      // runs.
      if (mTaskListType.equals(TaskListType.FOLDERS))
         return mFolderDao.findById(mEntityId).getTitle();
      else if (mTaskListType.equals(TaskListType.GOALS))
         return mGoalDao.findById(mEntityId).getTitle();
      else
         throw new IllegalStateException();
   }
}
