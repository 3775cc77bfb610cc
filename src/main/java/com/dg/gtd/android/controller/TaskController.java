/*
 * Decides, for a task the user wants to complete or delete, which dialog to show based on the
 * task's subtree, and completes a leaf task directly when no confirmation is asked for. Both entry
 * points first ask TaskDAOImpl about the tasks below this one and store a child count on the task.
 * They then block the action, hand off to a cascade dialog built by GuiHelper, or take the plain
 * path. The caller's dismiss listener is attached to whichever dialog is shown, so it runs when
 * that dialog closes.
 */
package com.dg.gtd.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dg.android.common.Logger;
import com.dg.cloud.dropbox.R;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;

public class TaskController {

    final static String TAG = "TaskController";

    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private TaskController() {
    }

    /**
     * Completion is refused while any task below this one is still not completed. Otherwise a task
     * with children goes through the cascade dialog, and a leaf is completed after an optional
     * confirmation. When finish is true, context must be an Activity, because it is cast to one to
     * close the screen.
     */
    public static void completeOnCascade(final Context context, final TaskDAOImpl dao, final Task task, final boolean finish, final DialogInterface.OnDismissListener onDismissListener, boolean confirmNeeded) {

        // there may be non completed actions among children
        if (dao.hasHierarchyWithoutCompleted(task.getId())) {
            // like folders, projects with non completed children can't be completed
            final Dialog nsf = GuiHelper.createDialogCompleteNotAllowed(context);
            nsf.setOnDismissListener(onDismissListener);
            nsf.show();
            return;
        }

        // check for children: if found inform user of consequences
        task.setChildren(dao.getChildrenCounter(task.getId()));
        // The child count is stored on the task itself before the task object is passed to the
        // cascade dialog.
        if (task.getChildren() > 0) {
            final Dialog dlgCompleteOnCascade = GuiHelper.createDialogCompleteOnCascade(context, null, dao, task);
            dlgCompleteOnCascade.setOnDismissListener(onDismissListener);
            dlgCompleteOnCascade.show();
            return;
        } else {
            if (confirmNeeded) {
                final Dialog shd = new AlertDialog.Builder(context)
                        .setTitle(com.dg.gtd.android.lite.R.string.msg_complete)
                        .setMessage(String.format(context.getString(com.dg.gtd.android.lite.R.string.msg_complete_task), task.getTitle()))
                        .setIcon(com.dg.gtd.android.lite.R.drawable.ic_warning)
                        .setPositiveButton(com.dg.gtd.android.lite.R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dlg, int sumthin) {
                                // The note DAO is created inside the click handler, so it exists
                                // only when the user confirms and completion actually runs.
                                final TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(context);
                                TaskManager.completeOnCascade(context, dao, noteDao, task);
                                dlg.dismiss();
                                // The calling screen is closed only after completion has run and
                                // the dialog has been dismissed.
                                if (finish) {
                                    ((Activity) context).finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dlg, int sumthin) {
                                dlg.dismiss();
                            }
                        })
                        .create();
                // The listener is set on the dialog rather than in the button handlers, so it runs
                // whichever button closes the dialog.
                shd.setOnDismissListener(onDismissListener);
                shd.show();
                return;

            } else {
                // No dialog is shown on this path, so onDismissListener is not invoked here.
                final TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(context);
                TaskManager.completeOnCascade(context, dao, noteDao, task);
                if (finish) {
                    ((Activity) context).finish();
                }
            }
        }
    }

    /**
     * Deletion is refused when the subtree holds completed items. Otherwise a task with active
     * children gets the cascade dialog and any other task gets the plain delete dialog, and both
     * dialogs receive finish. Every branch shows a dialog and attaches the listener to it.
     */
    public static void deleteOnCascade(final Context context, final TaskDAOImpl dao, final Task task, final boolean finish, final DialogInterface.OnDismissListener onDismissListener) {
        if (dao.hasHierarchyWithCompleted(task.getId())) {
            Logger.d(TAG, "found subprojects for id:" + task.getId());
            // like folders, projects with completed subprojects can't be deleted.
            final Dialog nsf = GuiHelper.createDialogDeleteNotAllowed(context);
            nsf.setOnDismissListener(onDismissListener);
            nsf.show();
        } else {
            // check on action deletion : if we find tasks  in the associated project ask the user
            task.setChildren(dao.getActiveChildrenCounter(task.getId()));
            if (task.getChildren() > 0) {
                Logger.d(TAG, "found children for id:" + task.getId());
                final Dialog dlgDeleteOnCascade = GuiHelper.createDialogDeleteOnCascade(context, dao, task, finish);
                dlgDeleteOnCascade.setOnDismissListener(onDismissListener);
                dlgDeleteOnCascade.show();
            } else {
                Logger.d(TAG, "delete task id:" + task.getId());
                final Dialog dlgDelete = GuiHelper.createDialogDelete(context, dao, task, finish);
                dlgDelete.setOnDismissListener(onDismissListener);
                dlgDelete.show();
            }
        }
    }


}
