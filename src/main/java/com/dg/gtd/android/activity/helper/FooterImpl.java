/*
 * Connects the footer buttons as soon as it is constructed, so the host's content view holding
 * those buttons must already be set. Contexts, tags, status and settings open with
 * startActivityForResult under request codes 101, 102, 103 and 100, so their results return to the
 * host's onActivityResult. Search and notebook need no result. The filter button builds a bottom
 * sheet whose toggles mirror stored preferences and whose items are forwarded to the host's
 * onOptionsItemSelected.
 */
package com.dg.gtd.android.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.core.content.ContextCompat;

import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.activity.GtdContextList;
import com.dg.gtd.android.activity.Settings;
import com.dg.gtd.android.activity.StatusList;
import com.dg.gtd.android.activity.TagList;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.NotebookActivity;
import com.dg.gtd.common.model.enums.TaskListType;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Wires the footer buttons (contexts, status, tags, search, notebook, settings,
 * filters) of the hosting activity and shows the filter options bottom sheet.
 */
public class FooterImpl implements Footer {
	static final String TAG = "FooterImpl";
	/**
	 * Must be set through setTaskListType before the filter sheet opens, because prepareSheetMenu
	 * dereferences it.
	 */
	private TaskListType mTaskListType;

	private Activity mActivity;
	/**
	 * Holds the sheet from the latest filter press so the item listener can dismiss it.
	 */
	private BottomSheetDialog mBottomSheetDialog;

	private View.OnClickListener onStatusPress = new View.OnClickListener() {
		public void onClick(View view) {
			final Intent statusList = new Intent(view.getContext(), StatusList.class);
			// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the list activity and
			// closes any activities above it instead of stacking a new copy.
			statusList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivityForResult(statusList, 103);
		}
	};
	
	private View.OnClickListener onContextsPress = new View.OnClickListener() {
		public void onClick(View view) {
			final Intent gtdContextList = new Intent(view.getContext(), GtdContextList.class);
			gtdContextList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivityForResult(gtdContextList, 101);
		}
	};
	private View.OnClickListener onTagsPress = new View.OnClickListener() {
		public void onClick(View view) {
			final Intent tagList = new Intent(view.getContext(), TagList.class);
			tagList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivityForResult(tagList, 102);
		}
	};
	
	private View.OnClickListener onSearchPress = new View.OnClickListener() {
		public void onClick(View view) {
			mActivity.onSearchRequested();
		}
	};

	private View.OnClickListener onNotebookPress = new View.OnClickListener() {
		public void onClick(View view) {
			final Intent notebookActivity =new Intent(view.getContext(),
					NotebookActivity.class);
			// Started without a request code, so no result comes back to the host.
			mActivity.startActivity(notebookActivity);
		}
	};
	
	private View.OnClickListener onSettingsPress = new View.OnClickListener() {
		public void onClick(View view) {
			final Intent settings = new Intent(view.getContext(), Settings.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivityForResult(settings, 100);
		}
	};
	
	private View.OnClickListener onFilterPress = new View.OnClickListener() {
		public void onClick(View view) {
			// A fresh sheet view and dialog are built on each press, so the toggle icons reflect
			// the preferences as they stand at that moment.
			final View sheetView = mActivity.getLayoutInflater().inflate(R.layout.sheet_filter_options, null);
			prepareSheetMenu(sheetView);
			setSheetMenuItemListener(sheetView);

			mBottomSheetDialog = new BottomSheetDialog(view.getContext());
			mBottomSheetDialog.setContentView(sheetView);
			mBottomSheetDialog.show();
		}
	};

	/*
	 * To catch menu entries from bottom sheet we're calling active Activity's overriden
	 * onOptionsItemSelected() method.
	 * 
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			mBottomSheetDialog.dismiss();
			// The synthetic item carries the clicked view's id as its item id, so each sheet
			// button id must match an id the host activity handles in onOptionsItemSelected.
			mActivity.onOptionsItemSelected(new ActionMenuItem(null, 0, view.getId(), 0, 0, null));
		}
	};
	
	public FooterImpl(Activity activity) {
		mActivity = activity;
		setListeners();
	}

	public void setTaskListType(TaskListType taskListType) {
		mTaskListType = taskListType;
	}

	private void setListeners() {
		mActivity.findViewById(R.id.btn_footer_contexts).setOnClickListener(onContextsPress);
		mActivity.findViewById(R.id.btn_footer_status).setOnClickListener(onStatusPress);
		mActivity.findViewById(R.id.btn_footer_tags).setOnClickListener(onTagsPress);
		mActivity.findViewById(R.id.btn_footer_search).setOnClickListener(onSearchPress);
		mActivity.findViewById(R.id.btn_footer_notebook).setOnClickListener(onNotebookPress);
		// Only a Dashboard keeps the settings button; other hosts hide it, and a TaskList host
		// also shows and connects the filters button.
		if (mActivity instanceof Dashboard) {
			mActivity.findViewById(R.id.btn_footer_settings).setOnClickListener(onSettingsPress);
		} else {
			mActivity.findViewById(R.id.btn_footer_settings).setVisibility(View.GONE);
			if (mActivity instanceof TaskList) {
				mActivity.findViewById(R.id.btn_footer_filters).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.btn_footer_filters).setOnClickListener(onFilterPress);
			}
		}
	}

	/**
	 * Visibility rules run in order, so a later check can hide an item that an earlier branch left
	 * visible. COMPLETED removes four items with GONE, freeing their space, while the other types
	 * use INVISIBLE, which keeps their positions. For CHECKLIST the subtasks toggle is first set
	 * from preferences and then hidden along with sort mode and hide-until.
	 */
	public void prepareSheetMenu(View sheetView) {
		// Reads this named preference file with mode 0, which keeps it private to the app.
		SharedPreferences prefs = mActivity.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);

		if (mTaskListType.equals(TaskListType.COMPLETED)) {
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.GONE);
			sheetView.findViewById(R.id.menu_hideUntil).setVisibility(View.GONE);
			sheetView.findViewById(R.id.menu_hide_completed).setVisibility(View.GONE);
			sheetView.findViewById(R.id.menu_sort_mode).setVisibility(View.GONE);
		} else {
			// Hide-subtasks defaults to true, while hide-until and hide-completed below default to
			// false.
			boolean hideSubtasks = prefs.getBoolean(mActivity.getString(R.string.key_pref_hide_subtask), true);
			setToggleIcon(sheetView.findViewById(R.id.menu_subtasks), hideSubtasks);
		}

		if (mTaskListType == TaskListType.CHECKLIST) {
			sheetView.findViewById(R.id.menu_sort_mode).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_hideUntil).setVisibility(View.INVISIBLE);
		}

		if (mTaskListType == TaskListType.CHECKLIST || mTaskListType == TaskListType.STARRED
				|| mTaskListType == TaskListType.INBOX) {
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.INVISIBLE);
		}

		if (mTaskListType == TaskListType.RECENTLY_ADDED || mTaskListType == TaskListType.RECENTLY_MODIFIED) {
			sheetView.findViewById(R.id.menu_sort_mode).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_hideUntil).setVisibility(View.INVISIBLE);
		}

		if (mTaskListType == TaskListType.ACTIVE_ALARMS) {
			sheetView.findViewById(R.id.menu_sort_mode).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_hideUntil).setVisibility(View.INVISIBLE);
			sheetView.findViewById(R.id.menu_hide_completed).setVisibility(View.INVISIBLE);
		}

		if (mTaskListType == TaskListType.CHECKLISTS) {
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.INVISIBLE);
		}

		if (mTaskListType == TaskListType.TODAY) {
			sheetView.findViewById(R.id.menu_subtasks).setVisibility(View.INVISIBLE);
		}

		// These two toggles are set for every list type, including types where the item was hidden
		// above.
		boolean hideUntil = prefs.getBoolean(mActivity.getString(R.string.key_pref_hide_until), false);
		setToggleIcon(sheetView.findViewById(R.id.menu_hideUntil), hideUntil);

		boolean hideCompleted = prefs.getBoolean(mActivity.getString(R.string.key_pref_hide_completed), false);
		setToggleIcon(sheetView.findViewById(R.id.menu_hide_completed), hideCompleted);
	}
	
	/**
	 * The cast requires each sheet item to be a Button; the chosen toggle drawable is placed above
	 * its text.
	 */
	private void setToggleIcon(View sheetMenuItem, boolean toggle) {
		Drawable drawable = toggle ? ContextCompat.getDrawable(mActivity, R.drawable.btn_toggle_on)
				: ContextCompat.getDrawable(mActivity, R.drawable.btn_toggle_off);
		((Button) sheetMenuItem).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	private void setSheetMenuItemListener(View sheetView) {
		// Every sheet item, bulk edit and refresh included, goes through the same forwarding
		// listener.
		sheetView.findViewById(R.id.menu_subtasks).setOnClickListener(mOnClickListener);
		sheetView.findViewById(R.id.menu_hideUntil).setOnClickListener(mOnClickListener);
		sheetView.findViewById(R.id.menu_hide_completed).setOnClickListener(mOnClickListener);
		sheetView.findViewById(R.id.menu_sort_mode).setOnClickListener(mOnClickListener);
		sheetView.findViewById(R.id.menu_bulk_edit).setOnClickListener(mOnClickListener);
		sheetView.findViewById(R.id.menu_refresh).setOnClickListener(mOnClickListener);
	}
}
