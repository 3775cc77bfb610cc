/*
 * Runs a quick-add bar on the host activity: a title field plus buttons to save, open a detail
 * screen, close the bar and start speech input. A newline in the field is the save signal. The
 * text watcher builds a task from the activity's template, inserts it through TaskManager and then
 * notifies the activity. The host activity must also implement QuickTask, because getTaskTemplate
 * and onQuickAddTaskExecuted cast it and delegate to it. A stored preference decides whether the
 * edit button or the enter button shows, and a long press on either one swaps them. The
 * constructor looks views up by id, so the activity's layout must already be set when it runs.
 */
package com.dg.gtd.android.activity.helper;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.dg.android.common.PrefsHelper;
import com.dg.gtd.android.activity.TaskDetail;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.common.model.enums.TaskType;

public class QuickTaskImpl implements QuickTask {
	static final String TAG = "QuickTaskImpl";

	private Activity mActivity;
	private TaskDAOImpl mTaskDao;
	private TaskListType mTaskListType;
	private Vibrator mVibrator;

	private ImageButton mBtnEditTask;
	private ImageButton mBtnEnter;

	/**
	 * Shows exactly one of the edit and enter buttons. The preference defaults to true, so when
	 * nothing is stored yet the edit button shows and the enter button is gone.
	 */
	public QuickTaskImpl(final Activity activity, final TaskDAOImpl taskDao,
			final TaskListType taskListType) {
		this.mActivity = activity;
		this.mTaskDao = taskDao;
		this.mTaskListType = taskListType;
		this.mVibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);

		mBtnEditTask = (ImageButton) mActivity
				.findViewById(R.id.btn_edit_task_detail);
		mBtnEnter = (ImageButton) mActivity.findViewById(R.id.btn_enter);

		// The same preference file name is used by the constructor and both long-press handlers,
		// so a toggle saved there is what this read finds next time.
		SharedPreferences sharedPref = mActivity.getSharedPreferences(
				"com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
		boolean isEditTaskVisible = sharedPref.getBoolean(
				activity.getString(R.string.key_pref_edit_task_visible), true);
		if (isEditTaskVisible) {
			mBtnEditTask.setVisibility(View.VISIBLE);
			mBtnEnter.setVisibility(View.GONE);
		} else {
			mBtnEditTask.setVisibility(View.GONE);
			mBtnEnter.setVisibility(View.VISIBLE);
		}

		activateCleanButton();
		setCommonListeners();
	}

	/**
	 * Both menu actions call their listeners with a null view, which works because neither
	 * listener reads its view. Any other item id returns false so the caller can handle it.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_add:
			onAddTaskPress.onClick(null);
			break;
		case R.id.action_quick_add:
			onQuickAddTaskPress.onClick(null);
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	private void setCommonListeners() {
		final EditText et = (EditText) mActivity
				.findViewById(R.id.newTaskTitle);

		mBtnEditTask.setOnClickListener(onEditTaskPress);
		mBtnEditTask.setOnLongClickListener(onEditTaskLongPress);

		mBtnEnter.setOnClickListener(onEnterPress);
		mBtnEnter.setOnLongClickListener(onEnterLongPress);

		mActivity.findViewById(R.id.btn_close).setOnClickListener(
				onRemoveQuickAddViewPress);
		mActivity.findViewById(R.id.btn_speak_now).setOnClickListener(
				onSpeakNowPress);
		et.addTextChangedListener(inputTextWatcher);
		et.setOnFocusChangeListener(onFocusChanged);

		GuiHelper.setCapitalWords(mActivity, et, "task");
	}

	/**
	 * Setting the text to empty fires afterTextChanged again, but the empty text holds no newline,
	 * so the watcher does nothing.
	 */
	private void hideQuickAddView(View childView) {
		GuiHelper.hideKb(childView.getContext(), childView);

		mActivity.findViewById(R.id.newTaskTitleLayout).setVisibility(
				View.GONE);
		((EditText) mActivity.findViewById(R.id.newTaskTitle)).setText("");
	}

	/**
	 * Checklist lists open TaskDetail as a checklist item and pass only the starred flag and the
	 * parent. Other lists open TaskDetailExt, which also gets folder, goal and the list type name
	 * when one is known. Both paths use request code 300, so the activity cannot tell them apart
	 * by code alone.
	 */
	private void invokeTaskDetail(String title) {
		Task task = getTaskTemplate();

		if (mTaskListType != null && mTaskListType == TaskListType.CHECKLIST) {
			Intent intent = new Intent(mActivity, TaskDetail.class);
			intent.putExtra(Task.Column.TITLE.value(), title);
			intent.putExtra(Task.Column.STARRED.value(), task.isStarred());
			intent.putExtra(Task.Column.PARENT.value(), task.getParent());
			intent.putExtra(TaskType.class.getSimpleName(), TaskType.CHECKLISTITEM.value());
			mActivity.startActivityForResult(intent, 300);
		} else {
			Intent intent = new Intent(mActivity, TaskDetailExt.class);
			intent.putExtra(Task.Column.TITLE.value(), title);
			intent.putExtra(Task.Column.FOLDER.value(), task.getFolder());
			intent.putExtra(Task.Column.GOAL.value(), task.getGoal());
			intent.putExtra(Task.Column.STARRED.value(), task.isStarred());
			intent.putExtra(Task.Column.PARENT.value(), task.getParent());
			if (mTaskListType != null) {
				intent.putExtra(TaskListType.class.getSimpleName(),
						mTaskListType.name());
			}
			mActivity.startActivityForResult(intent, 300);
		}
	}

	/**
	 * The cast throws ClassCastException if the host activity does not implement QuickTask.
	 */
	@Override
	public void onQuickAddTaskExecuted() {
		((QuickTask) mActivity).onQuickAddTaskExecuted();
	}

	public void hide(View view) {
		hideQuickAddView(view);
	}

	private TextWatcher inputTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable et) {
			// A newline arrives from the keyboard or from onEnterPress. Input is trimmed first and
			// then stripped of inner newlines, so "a\nb\n" becomes "ab".
			String input = et.toString();
			if (input.contains("\n")) {
				input = input.trim().replaceAll("\n", "");
				// Whitespace-only input such as "  \n" trims to empty, so the bar closes instead
				// of saving.
				if (input.length() > 0) {
					Task task = getTaskTemplate();
					task.setTitle(input);
					TaskManager.insert(mActivity, mTaskDao, task, true);
					// Clearing the field fires this watcher again with empty text, which is a
					// no-op. The bar stays open for the next entry.
					et.clear();
					onQuickAddTaskExecuted();
				} else {
					hideQuickAddView(mActivity.findViewById(R.id.newTaskTitle));
				}
			}
		}
	};

	/**
	 * The speak-now button shows when its preference allows, defaulting to true. It is enabled
	 * only if at least one installed activity answers the speech recognition intent.
	 */
	public OnClickListener onQuickAddTaskPress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageButton btnSpeakNow = (ImageButton) mActivity
					.findViewById(R.id.btn_speak_now);
			SharedPreferences sharedPref = mActivity.getSharedPreferences(
					"com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
			boolean isSpeakNowVisible = sharedPref.getBoolean(
					mActivity.getString(R.string.key_pref_speak_now), true);
			if (isSpeakNowVisible) {
				btnSpeakNow.setVisibility(View.VISIBLE);
				PackageManager pm = mActivity.getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(
						new Intent(
								android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
						0);
				if (activities.size() != 0) {
					btnSpeakNow.setEnabled(true);
				} else {
					btnSpeakNow.setEnabled(false);
				}
			} else {
				btnSpeakNow.setVisibility(View.GONE);
			}
			mActivity.findViewById(R.id.newTaskTitleLayout).setVisibility(
					View.VISIBLE);
			// Taking focus triggers onFocusChanged, which brings up the keyboard.
			mActivity.findViewById(R.id.newTaskTitle).requestFocus();
		}
	};

	private OnClickListener onEditTaskPress = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title is read before hideQuickAddView, because hiding empties the field.
			String title = ((EditText) mActivity
					.findViewById(R.id.newTaskTitle)).getText().toString();
			hideQuickAddView(v);
			invokeTaskDetail(title);
		}
	};

	/**
	 * Returning true consumes the long press, so no click follows. Saving false makes the next
	 * constructor run start with the enter button.
	 */
	private OnLongClickListener onEditTaskLongPress = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			view.setVisibility(View.GONE);
			mBtnEnter.setVisibility(View.VISIBLE);

			mVibrator.vibrate(50);
			SharedPreferences sharedPref = mActivity.getSharedPreferences(
					"com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
			PrefsHelper.persist(sharedPref
					.edit()
					.putBoolean(
							view.getContext().getString(
									R.string.key_pref_edit_task_visible),
							false));
			return true;
		}
	};

	private OnClickListener onAddTaskPress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			invokeTaskDetail("");
		}
	};

	/**
	 * A non-blank title gets a newline appended, so the save itself happens in the text watcher,
	 * the same path the keyboard uses. Blank text closes the bar.
	 */
	private OnClickListener onEnterPress = new OnClickListener() {
		@Override
		public void onClick(View view) {
			EditText et = ((EditText) mActivity.findViewById(R.id.newTaskTitle));
			String text = et.getText().toString().trim();
			if (text.length() > 0) {
				et.append("\n");
			} else {
				onRemoveQuickAddViewPress.onClick(view);
			}
		}
	};

	/**
	 * Mirrors the edit long press: it shows the edit button and saves true.
	 */
	private OnLongClickListener onEnterLongPress = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			view.setVisibility(View.GONE);
			mBtnEditTask.setVisibility(View.VISIBLE);

			mVibrator.vibrate(50);
			SharedPreferences sharedPref = mActivity.getSharedPreferences(
					"com.dg.gtd.android.lite_preferences", Context.MODE_PRIVATE);
			PrefsHelper.persist(sharedPref
					.edit()
					.putBoolean(
							view.getContext().getString(
									R.string.key_pref_edit_task_visible), true));
			return true;
		}
	};

	private OnClickListener onRemoveQuickAddViewPress = new OnClickListener() {
		@Override
		public void onClick(View view) {
			hideQuickAddView(view);
		}
	};

	/**
	 * Starts free-form speech recognition. The result comes back through the activity's
	 * onActivityResult under request code 8000.
	 */
	private OnClickListener onSpeakNowPress = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(
					android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			mActivity.startActivityForResult(intent, 8000);
		}
	};

	/**
	 * Losing focus hides the bar and clears it, so tapping elsewhere discards any typed text.
	 */
	private OnFocusChangeListener onFocusChanged = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			Log.d(TAG, "onFocusChange");
			if (hasFocus) {
				GuiHelper.setFocusWithKb(v.getContext(), v);
			} else {
				hideQuickAddView(v);
			}
		}
	};

	/**
	 * Places a clear icon, sized 25 dp square, at the right end of the title field and clears the
	 * field when that icon is touched.
	 */
	private void activateCleanButton() {
		Drawable x = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.ic_clear, null);
		int dp = GuiHelper.dipToPx(mActivity, 25);
		final EditText editText = (EditText) mActivity
				.findViewById(R.id.newTaskTitle);

		x.setBounds(0, 0, dp, dp);
		editText.setCompoundDrawables(null, null, x, null);

		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of the compound drawables is the right-hand one. If it is absent, the
				// touch is left to the field's normal handling.
				if (editText.getCompoundDrawables()[2] == null) {
					return false;
				}

				// Only the initial press is tested, and every later event of the gesture falls
				// through to normal handling.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}

				// clear the text when the touch lands on the clear icon at the right edge
				if (event.getX() > editText.getMeasuredWidth()
						- editText.getPaddingRight() - x.getIntrinsicWidth()) {
					// The hit zone uses the icon's intrinsic width. With a measured width of 400,
					// right padding of 16 and an intrinsic width of 24, a press past x = 360
					// clears the field. Returning true stops the press from also moving the
					// cursor.
					editText.setText("");
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * The template comes from the host activity. Both the quick insert and invokeTaskDetail start
	 * from it.
	 */
	@Override
	public Task getTaskTemplate() {
		return ((QuickTask) mActivity).getTaskTemplate();
	}

}
