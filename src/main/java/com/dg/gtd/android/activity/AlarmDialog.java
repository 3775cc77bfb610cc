/*
 * Reminder screen, shown as a dialog, for one task whose ID arrives as an intent extra. onCreate
 * loads the task and finishes if it is missing. Otherwise it fills in the title, due date and
 * time, priority marker, breadcrumb and icons according to preferences and task fields, then wires
 * five buttons to onClick. Dismiss and snooze go through updateAlarm, which saves the new alarm
 * time and reschedules alarms. Edit opens the task's editor. The DAO lives from onCreate until
 * onDestroy.
 */
package com.dg.gtd.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.helper.ContactHelper;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.controller.TaskController;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskAlarmManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Snooze;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

/**
 * Class to display Reminders
 */
public class AlarmDialog extends AppCompatActivity implements View.OnClickListener, OnCompleteCascade {
    /**
     * Read from preferences in onCreate; when true, dismissing asks for confirmation first.
     */
    private boolean mConfirmDismissal;
    /**
     * Loaded once in onCreate; every button handler acts on this instance.
     */
    private Task mTask;
    /**
     * Created in onCreate even when the task is not found, and destroyed and set to null in
     * onDestroy.
     */
    private TaskDAOImpl mDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the dialog window is created with
        // it.
        super.setTheme(GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark_Dialog : R.style.DGThemeLight_Dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_task_summary);

        SharedPreferences sp = null;

        // A missing extra yields ID 0.
        long id = getIntent().getLongExtra(Task.Column.ID.value(), 0);
        mDao = new TaskDAOImpl(this);
        mTask = mDao.findById(id);

        // Finishing here skips setListeners, so no button is wired for a missing task.
        if (mTask == null) {
            finish();
        } else {
            String time_format;
            String long_date_format;
            boolean show_breadcrumb;

            sp = ApplUtility.getPreferences(this);
            // Defaults are resource strings parsed with parseBoolean, so anything other than
            // "true" (ignoring case) counts as false.
            mConfirmDismissal = sp.getBoolean(getString(R.string.key_pref_confirm_dismiss_alarm), Boolean.parseBoolean(getString(R.string.def_pref_confirm_dismiss_alarm)));
            show_breadcrumb = sp.getBoolean(getString(R.string.key_pref_show_breadcrumb), Boolean.parseBoolean(getString(R.string.def_pref_show_breadcrumb)));
            // Selects a 24-hour pattern or a 12-hour pattern with AM/PM, depending on the
            // time-format preference.
            time_format = sp.getBoolean(getString(R.string.key_pref_time_format), Boolean.parseBoolean(getString(R.string.def_use_24h_format))) ? "kk:mm" : "hh:mm aa";
            long_date_format = sp.getString(getString(R.string.key_pref_long_date_format), getString(R.string.def_long_date_format));

            View breadcrumb_panel = findViewById(R.id.breadcrumbContainer);

            // The breadcrumb is shown only when the preference is on, the task has a parent ID
            // above 0, and the task is not a checklist item.
            if (show_breadcrumb && mTask.getParent() > 0L && mTask.getType() != TaskType.CHECKLISTITEM.value()) {
				breadcrumb_panel.setVisibility(View.VISIBLE);

                StringBuilder sb = new StringBuilder();
				TaskManager.buildBreadcrumb(mDao, sb, mTask.getParent());

                TextView tv = findViewById(R.id.breadcrumb);
				tv.setText(sb.toString());

            } else
				breadcrumb_panel.setVisibility(View.GONE);

            ImageView ivPrio = findViewById(R.id.priority_left);

            // Priority -1 hides the marker but keeps its space; 0 to 3 map to the low to top
            // colors; any other value leaves the image as the layout defines it.
            switch (mTask.getPriority()) {
                case -1:
                    ivPrio.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    ivPrio.setImageResource(R.color.prio_low);
                    ivPrio.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ivPrio.setImageResource(R.color.prio_med);
                    ivPrio.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ivPrio.setImageResource(R.color.prio_high);
                    ivPrio.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    ivPrio.setImageResource(R.color.prio_top);
                    ivPrio.setVisibility(View.VISIBLE);
                    break;
            }

            ((TextView) findViewById(R.id.rem_sum_task_title)).setText(mTask.getTitle());
            ((TextView) findViewById(R.id.rem_sum_task_due_date)).setText(GuiHelper.formatDateOrNone(this, mTask.getDueDate(), long_date_format));
            ((TextView) findViewById(R.id.rem_sum_task_due_time)).setText(GuiHelper.formatTimeOrNone(this, mTask.getDueDate(), mTask.isDueTimeSet(), time_format));

            // The dismiss button is shown only when the nagging-alarm preference is true, and it
            // defaults to false.
            if (!sp.getBoolean(getString(R.string.key_pref_nagging_alarm), false)) {
                findViewById(R.id.btn_dismiss).setVisibility(View.GONE);
            }

            if (mTask.getFloatingEvent() == 0) {
                findViewById(R.id.floatingFlag).setVisibility(View.GONE);
            }

            // set repeat image
            if (!TaskManager.isRecurrentEvent(mTask)) {
                findViewById(R.id.repeat_icon).setVisibility(View.GONE);
            }

            // set phone or email
            if (TaskType.isContact(mTask.getType())) {
                ((Button)findViewById(R.id.btn_contact)).setText(mTask.getTitle());

            } else {
                findViewById(R.id.btn_contact).setVisibility(View.GONE);
            }

            // Listeners are attached after the visibility choices; hidden buttons get listeners
            // too but cannot be tapped.
            setListeners();
        }

    } //onCreate

	private void setListeners() {
        // Buttons: Contact, Dismiss, Edit, Snooze, Complete
		AppCompatButton btn_contact = findViewById(R.id.btn_contact);
        AppCompatButton btn_dismiss = findViewById(R.id.btn_dismiss);
        AppCompatButton btn_edit = findViewById(R.id.btn_edit);
        AppCompatButton btn_snooze = findViewById(R.id.btn_snooze);
        AppCompatButton btn_complete = findViewById(R.id.btn_complete);

        // Removing the transformation method shows button labels exactly as given, for example
        // without forced capitals.
        btn_contact.setTransformationMethod(null);
        btn_dismiss.setTransformationMethod(null);
        btn_edit.setTransformationMethod(null);
        btn_snooze.setTransformationMethod(null);
        btn_complete.setTransformationMethod(null);

		btn_contact.setOnClickListener(this);
		btn_dismiss.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_snooze.setOnClickListener(this);
		btn_complete.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the DAO opened in onCreate; this also happens when onCreate finished early
        // because no task was found.
        mDao.destroy();
        mDao = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
        case R.id.btn_contact:
            try {
                // Known contacts open their details or start a call, return-call tasks start a
                // call, and other contact types do nothing. Any exception is shown in an alert,
                // and the reminder stays open.
                if (TaskType.isKnownContact(mTask.getType())) {
					// Invoke contact details or Call immediately the contact
					ContactHelper.invokeContact(this, mTask);

                } else if (mTask.getType() == TaskType.RETURN_CALL.value()) {
					// Call immediately the contact
					ContactHelper.startCall(this, mTask);
                }

            } catch (Exception e) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_error)
                        .setIcon(R.drawable.ic_warning)
                        .setMessage(e.getMessage())
                        .create().show();
            }
            break;
        case R.id.btn_complete:
            // The confirmation flag is passed through. No finish() is called here; the dialog
            // closes when toggled is called back on this activity.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean confirm_on_title_change = sp.getBoolean(getString(R.string.key_pref_confirm_complete_task_from_reminder), Boolean.parseBoolean(this.getString(R.string.def_pref_confirm_complete_task_from_reminder)));
			TaskController.completeOnCascade(this, mDao, mTask, true, null, confirm_on_title_change);
            break;
        case R.id.btn_dismiss:
            // Both paths clear the alarm by passing 0 with both flags set, then close. Choosing
            // cancel in the confirmation dialog leaves the reminder open.
            if (mConfirmDismissal) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_dismiss_alarm)

                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
								updateAlarm(0L, true, true);
                                finish();
                            }
                        })

                        .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            } else {
				updateAlarm(0L, true, true);
                finish();
            }
            break;
        case R.id.btn_edit:
            // Projects and checklists open TaskList with the list type and put the ID under
            // Column.ID.name(). Other types open the class returned by TaskManager.getClass and
            // put the ID under Column.ID.value().
            if (mTask.getType() == TaskType.PROJECT.value()) {
                i = new Intent(this, TaskList.class);
                i.putExtra("TASKLIST_TYPE", TaskListType.PROJECT.name());
                i.putExtra(Task.Column.ID.name(), mTask.getId());

            } else if (mTask.getType() == TaskType.CHECKLIST.value()) {
				i = new Intent(this, TaskList.class);
				i.putExtra("TASKLIST_TYPE", TaskListType.CHECKLIST.name());
				i.putExtra(Task.Column.ID.name(), mTask.getId());

            } else {
                // Forward class matching the type
                i = new Intent(this, TaskManager.getClass(mTask.getType()));
                i.putExtra(Task.Column.ID.value(), mTask.getId());
            }

			// Every edit path marks the intent with WIDGET_CLICK and then closes the reminder
			// after launching the editor.
			i.putExtra("WIDGET_CLICK", true);
			startActivity(i);
            finish();
            break;
        case R.id.btn_snooze:
            // The tapped position is used as an index into Snooze.values(), so the adapter must
            // list the constants in enum order.
            EnumAdapter adapter = new EnumAdapter<Snooze>(this, null, Snooze.class, null);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.remind_again_dialog_title)
                    .setCancelable(true)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            // The new alarm time is now shifted by the chosen Snooze constant's
                            // value(), taken in milliseconds since the epoch.
                            long snooze = DateHelper.getNowWithDelta(Snooze.values()[position].value()).getTimeInMillis();
							updateAlarm(snooze, true, true);
                            finish();
                        }
                    })
                    .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            break;
        // Any other view ID simply closes the dialog.
        default:
            finish();
            break;
        } // switch (v.getId())
    } // onClick()

    /**
     * After a task has toggled
     */
    @Override
    public void toggled(Long taskId, Long templateId) {
        // Close the dialog
        finish();
    }

    /**
     * The order matters: the alarm is set on the task, the task is saved through
     * TaskManager.update, only this task's pending alarm is cancelled, and then the next alarm is
     * scheduled. A time of 0 is what dismissal passes.
     */
    private void updateAlarm(long time, boolean notify, boolean rebuild_notification) {
		mTask.setAlarm(time);
        TaskManager.update(AlarmDialog.this, mDao, mTask, notify, rebuild_notification);
		// Cancel the background service alarm for this task and not all
        TaskAlarmManager.cancelAlarm(this, mTask.getId());
		// Reset alarm to next one
		TaskAlarmManager.setNextAlarm(this);
	}

}
