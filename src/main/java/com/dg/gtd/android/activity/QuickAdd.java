/*
 * Dialog-styled activity that creates a task from one typed or spoken title. init wires the speak
 * and add buttons and two checkboxes. Each checkbox's state is restored from shared preferences
 * and written back on every change, and the reminder box can only be used while the due-today box
 * is checked. A tap or a long press on the add button calls addNewTask, which reads both
 * checkboxes to set the due date and reminder before persisting. A long press then also opens the
 * new task in TaskDetailExt. Speech results arrive in onActivityResult and replace the title text.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickAdd extends AppCompatActivity {
  private TaskDAOImpl dao;
  private EditText title;
  private View speakButton;
  private View addButton;
  private Intent voiceRecIntent;
  private CheckBox mDueToday;
  private CheckBox mReminder;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView so that the dialog style
    // applies to the inflated layout.
    int theme = GuiHelper.isDarkTheme(this) ? R.style.DGThemeDark_Dialog : R.style.DGThemeLight_Dialog;
    setTheme(theme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.quick_add);
    init();
  }

  private void init() {
    final SharedPreferences prefs = ApplUtility.getPreferences(this);
    dao = new TaskDAOImpl(this);
    speakButton = findViewById(R.id.speaknow);
    speakButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickHandler(v);
      }
    });
    addButton = findViewById(androidx.appcompat.R.id.add);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickHandler(v);
      }
    });
    title = findViewById(R.id.title_quick_add);
    mDueToday = findViewById(R.id.due_today);
    mDueToday.setChecked(prefs.getBoolean(getString(R.string.key_pref_quick_add_widget_today), false));
    mDueToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // commit writes synchronously, so the next time the dialog opens it restores this choice;
        // the reminder box is enabled or disabled along with it.
        prefs.edit().putBoolean(getString(R.string.key_pref_quick_add_widget_today), checked).commit();
        mReminder.setEnabled(checked);
      }
    });
    mReminder = findViewById(R.id.auto_reminder);
    mReminder.setChecked(prefs.getBoolean(getString(R.string.key_pref_quick_add_widget_auto_reminder), false));
    // The listener only reacts to later changes, so the initial enabled state is copied from the
    // restored due-today value here.
    mReminder.setEnabled(mDueToday.isChecked());
    mReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        prefs.edit().putBoolean(getString(R.string.key_pref_quick_add_widget_auto_reminder), checked).commit();
      }
    });
    // Voice input is only offered when a speech recognizer is installed
    PackageManager pm = getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    if (activities.size() == 0) {
      // voiceRecIntent stays null in this branch, and disabling the button keeps clickHandler's
      // speech branch from being reached by it.
      speakButton.setEnabled(false);
    } else {
      voiceRecIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      // "free_form" is the value of RecognizerIntent.LANGUAGE_MODEL_FREE_FORM.
      voiceRecIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
    }
    // Long press adds the task and opens it for editing
    addButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Blank or whitespace-only titles do nothing. Returning true consumes the long press so
        // that no ordinary click follows it.
        String newTitle = title.getText().toString().trim();
        if (newTitle.length() > 0) {
          long id = addNewTask(newTitle);
          Intent edit = new Intent(view.getContext(), TaskDetailExt.class);
          edit.putExtra(Task.Column.ID.value(), id);
          startActivity(edit);
        }
        return true;
      }
    });
  }

  public void clickHandler(View v) {
    int id = v.getId();
    if (id == R.id.speaknow) {
      // Request code 8000 is the one onActivityResult checks before reading the results.
      startActivityForResult(voiceRecIntent, 8000);
    } else if (id == R.id.clean) {
      title.setText("");
    } else if (id == androidx.appcompat.R.id.add) {
      String newTitle = title.getText().toString().trim();
      if (newTitle.length() > 0) {
        // The dialog stays open after a tap so further tasks can be added; addNewTask has already
        // cleared the title.
        addNewTask(newTitle);
        Toast.makeText(this, R.string.msg_task_added, Toast.LENGTH_SHORT).show();
      } else {
        // Tapping add with an empty title behaves like back and closes the dialog.
        getOnBackPressedDispatcher().onBackPressed();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK && requestCode == 8000) {
      // Only the first entry of the recognizer's result list is used; a null or empty list leaves
      // the title unchanged.
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (matches != null && matches.size() > 0) {
        title.setText(matches.get(0));
      }
    }
  }
  
  private long addNewTask(String newTitle) {
    final SharedPreferences prefs = ApplUtility.getPreferences(this);
    title.setText("");
    Task task = new Task();
    task.setTitle(newTitle);
    // The hide-until setting comes from preferences and defaults to 0 when it was never stored.
    task.setHide(prefs.getInt(getString(R.string.key_pref_task_default_hide_until), 0));
    if (mDueToday.isChecked()) {
      // The reminder box only counts while due-today is checked. With both unchecked, the task
      // gets no due date at all.
      if (mReminder.isChecked()) {
        Calendar calendar = Calendar.getInstance();
        // The current time is truncated to the whole hour before DateHelper.rollDate adjusts it;
        // for example, 14:37:12.345 becomes 14:00:00.000. The result is stored as a timed due date
        // with a when-due reminder.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DateHelper.rollDate(calendar);
        task.setDueDate(calendar.getTimeInMillis());
        task.setDueTimeSet(true);
        task.setReminder(Reminder.WhenTaskDue.value());
      } else {
        // Without the reminder, the task is due today with no due time flag set.
        task.setDueDate(DateHelper.getToday().getTimeInMillis());
      }
    }
    TaskManager.persistTaskChange(this, dao, task, new Task(), true);
    // Returns whatever id the task holds after persistTaskChange; the long-press handler passes it
    // to the detail editor under the ID column key.
    return task.getId();
  }
}
