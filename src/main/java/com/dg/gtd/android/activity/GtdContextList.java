/*
 * Lets the user choose which task contexts filter the task list, and edit, hide or delete
 * contexts. onCreate parses the current filter into mFilterIdList, reading it from a widget intent
 * extra or from a shared preference. It then loads per-context task counters into mCountMap and
 * builds rows through buildListGroup, and contextCheckDecorator redraws check marks from
 * mFilterIdList. Row listeners change the filter or open SelectorEditor. onEditPress switches
 * between selection rows (visible contexts, offset 0) and edit rows (all contexts after a "new
 * context" row, offset 1). The back callback writes the filter to the result intent or to
 * preferences before finishing.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.helper.GroupItemIF;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.DaoFactory;
import com.dg.gtd.android.db.dao.GtdBaseDAO;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.view.ListGroupItem;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GtdContextList extends AbstractCategoryActivity implements
		GroupItemIF {

	static final String TAG = GtdContextList.class.getSimpleName();

	/**
	 * Same string that getTokens yields for a list holding only id 0, the id tagged on the
	 * no-context row.
	 */
	public static final String NO_CONTEXT_FILTER_VALUE = "|\u00AC0|\u00AC";

	/**
	 * True while the in-activity edit rows are shown. enableEditing and disableEditing toggle it,
	 * unlike mEditMode, which is fixed at creation.
	 */
	private boolean editing;
	private List<ListGroupItem> groupList;
	/**
	 * Set from the flag_edit extra. When true, selection presses are ignored, check marks are
	 * hidden, the options bar is removed and back leaves preferences untouched.
	 */
	private boolean mEditMode;
	private boolean mFromWidget;
	private SharedPreferences mPreferences;
	private View mView;
	/**
	 * Selected context ids: an empty list means all contexts (select-all is then checked), and 0
	 * is the id the no-context row adds.
	 */
	private List<Long> mFilterIdList;
	private ContextDAOImpl mDao;
	/**
	 * Counter pairs keyed by context id, with -1 for all tasks and 0 for tasks without a context;
	 * index 0 is the badge count and index 1 is shown as the overdue count.
	 */
	private Map<Long, Integer[]> mCountMap;

	private OnClickListener onDeletePress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button sits three levels inside the row whose tag holds the context id.
			ViewGroup grandParent = (ViewGroup) v.getParent().getParent()
					.getParent();
			long id = (Long) grandParent.getTag();
			
			// The button's tag names the entity type used to pick the DAO, and the DAO is
			// destroyed right after use.
			GtdBaseDAO contextDao = DaoFactory.getDaoInstance((String) v.getTag(), v.getContext());
			contextDao.delete(contextDao.findById(id));
			contextDao.destroy();
			
			// The row is only hidden; it stays in groupList and in the layout until the list is
			// rebuilt.
			grandParent.setVisibility(View.GONE);
		}
	};

	private OnClickListener onEditItemPress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A missing tag counts as visible, so the first press hides the context; the new state
			// stays in the tag until onEditPress saves it.
			boolean visible = true;
			if (v.getTag() != null)
				visible = (Boolean) v.getTag();
			visible = !visible;
			v.setTag(visible);
			contextVisibilityDecorator(v, visible);
			Long entityId = (Long) ((ViewGroup) v.getParent()).getTag();
			// A toggled context is dropped from the filter; the redraw starts at 1 to skip the
			// "new context" row of edit mode.
			if (mFilterIdList.contains(entityId)) {
				mFilterIdList.remove(entityId);
				contextCheckDecorator(1);
			}
		}
	};

	private OnClickListener onContextEditPress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Request code 210 is matched in onActivityResult, which rebuilds the edit rows after
			// a successful edit.
			Intent intent = new Intent(GtdContextList.this,
					SelectorEditor.class);
			intent.putExtra("ENTITY_ID", (Long) v.getTag());
			intent.putExtra("ENTITY_TYPE", "context");
			intent.putExtra("HEADER_RES_ID", R.string.context);
			startActivityForResult(intent, 210);
		}
	};

	private OnClickListener onContextPress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mEditMode)
				return;

			// Example in multiple choice: filter [3], pressing context 7 gives [3, 7], then
			// pressing 3 gives [7]; remove returns false only when the id was absent.
			if (v.getId() != R.id.sel_all) {
				if (isMultipleChoiceEnabled()) {
					if (!mFilterIdList.remove((Long) v.getTag()))
						mFilterIdList.add((Long) v.getTag());
				} else {
					// Single choice replaces the filter and leaves at once through the back
					// callback, which saves it.
					mFilterIdList.clear();
					mFilterIdList.add((Long) v.getTag());
					getOnBackPressedDispatcher().onBackPressed();
				}
			} else {
				// Select-all clears the filter, since an empty filter means every context.
				mFilterIdList.clear();
			}

			contextCheckDecorator(0);
			if (v.getId() == R.id.sel_all)
				getOnBackPressedDispatcher().onBackPressed();
		}
	};
	
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
		@Override
		public void handleOnBackPressed() {
			String key = GtdContextList.this.getString(R.string.key_pref_filter_on_contexts);
			Intent intent = IntentUtility.getTrustedIntent(GtdContextList.this.getIntent(), GtdContextList.this);
			// A widget caller gets the filter as a token string in the result intent. Otherwise it
			// goes to preferences, with the key removed when nothing is selected; edit mode saves
			// nothing.
			if (mFromWidget)
				intent.putExtra(key, getTokens(mFilterIdList));
			else {
				if (mEditMode) {
					// NOP
				}
				else if (mFilterIdList.isEmpty())
					GtdContextList.this.mPreferences.edit().remove(key).commit();
				else
					GtdContextList.this.mPreferences.edit().putString(key, getTokens(mFilterIdList))
							.commit();
			}
			
			GtdContextList.this.setResult(Activity.RESULT_OK, intent);
			// Disabling first lets the repeated dispatch reach the default handling, which
			// finishes the activity; left enabled, the dispatch would call this callback again.
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

	/**
	 * Wraps each id in the separator, so ids 3 and 7 give separator, 3, separator, 7, separator,
	 * and an empty list gives an empty string. onCreate splits this format back with
	 * StringTokenizer.
	 */
	public static String getTokens(List<Long> list) {
		StringBuilder sb = new StringBuilder();
		for (Long id : list)
			sb.append("|\u00AC").append(id);
		if (sb.length() > 0)
			sb.append("|\u00AC");
		return sb.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mPreferences = getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
		this.mFromWidget = getIntent().getBooleanExtra("flag_widget", false);
		String input = mFromWidget ? getIntent().getStringExtra(
				getString(R.string.key_pref_filter_on_contexts)) : mPreferences
				.getString(
						getString(R.string.key_pref_filter_on_contexts), "");
		mEditMode = getIntent().getBooleanExtra("flag_edit", false);

		mFilterIdList = new ArrayList<Long>();
		// Each character of the separator acts as a delimiter and empty tokens are skipped. An
		// empty string therefore gives an empty list, and the token string for 3 and 7 gives [3,
		// 7].
		StringTokenizer st = new StringTokenizer(input, "|\u00AC");
		while (st.hasMoreElements()) {
			Long id = Long.parseLong((String) st.nextElement());
			mFilterIdList.add(id);
		}

		mDao = new ContextDAOImpl(this);
		// Counters must be loaded before prepareView, which reads mCountMap for the fixed rows,
		// and groupList must exist before buildListGroup adds to it.
		loadCounters();
		prepareView();
		groupList = new ArrayList<ListGroupItem>();
		buildListGroup(0);
		contextCheckDecorator(0);

		// Registering with this activity ties the callback to its lifecycle.
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onDestroy() {
		mDao.destroy();
		mDao = null;
		super.onDestroy();
	}

	/**
	 * The -1 entry holds the totals from getCounters. Each cursor row then gives a context id, an
	 * index in column 0 and a count in column 1.
	 */
	private void loadCounters() {
		this.mCountMap = new HashMap<Long, Integer[]>();

		Integer[] values = mDao.getCounters(
				getString(R.string.Database_task_counter), null);
		mCountMap.put(-1L, values);

		Cursor cursor = mDao.getCountersCursor(
				getString(R.string.Database_context_counter), null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			long ctxId = cursor.getLong(cursor
					.getColumnIndex(Task.Column.CONTEXT.value()));
			values = mCountMap.get(ctxId);
			if (values == null) {
				values = new Integer[] { 0, 0 };
				mCountMap.put(ctxId, values);
			}
			// Column 0 selects the slot, so it must be 0 or 1. A context with two rows fills both
			// slots of the same array, which starts as zeros.
			values[cursor.getInt(0)] = cursor.getInt(1);
			cursor.moveToNext();
		}
		cursor.close();
	}

	private void prepareView() {
		Logger.d(TAG, "prepareView");
		setContentView(R.layout.activity_context);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.contexts);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The fixed rows are tagged -1 (all) and 0 (no context), matching the mCountMap keys and
		// the id that onContextPress adds for the no-context row.
		mView = findViewById(R.id.sel_all);
		mView.setOnClickListener(onContextPress);
		setCountersOnView(mView, mCountMap.get(-1L));
		mView.setTag(-1L);
		
		mView = findViewById(R.id.sel_nocontext);
		mView.setOnClickListener(onContextPress);
		setCountersOnView(mView, mCountMap.get(0L));
		mView.setTag(0L);

		if (mEditMode)
			findViewById(R.id.options).setVisibility(View.GONE);
		else
			((ImageView) findViewById(R.id.multipleSelection))
					.setImageResource(isMultipleChoiceEnabled() ? R.drawable.btn_check_on
							: R.drawable.btn_check_off);
		
	}

	/**
	 * Shows the badge only when the first count is positive. The overdue background and number
	 * appear only when the second count is also positive, with the drawable chosen by theme.
	 */
	private void setCountersOnView(final View v, Integer[] values) {
		if (values != null && values[0] > 0) {
			View tagLayout = v.findViewById(R.id.tagLayout);
			tagLayout.setVisibility(View.VISIBLE);
			TextView counter = (TextView) tagLayout
					.findViewById(R.id.tagCounter);
			counter.setText(Integer.toString(values[0]));
			counter.setVisibility(View.VISIBLE);
			if (values[1] > 0) {
				if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar)
				  tagLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_counter_overdue_dark));
				else
				tagLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_counter_overdue));
				TextView overdueCounter = (TextView) tagLayout
						.findViewById(R.id.tagOverdueCounter);
				overdueCounter.setText(Integer.toString(values[1]));
				overdueCounter.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Leaving edit mode saves the visibility chosen for each row whose edit icon carries a Boolean
	 * tag, then rebuilds the selection rows; otherwise it enters edit mode.
	 */
	@Override
	protected void onEditPress() {
		if (editing) {
			for (ListGroupItem item : groupList) {
				Boolean isVisible = (Boolean) item.getEditIconView(
						findViewById(R.id.groupOfContexts)).getTag();
				if (isVisible != null) {
					long entityId = (Long) item.getSelectorView(
							findViewById(R.id.groupOfContexts)).getTag();
					mDao.toggleVisibility(entityId, isVisible);
				}
			}
			disableEditing();
		} else
			enableEditing();
	}

	@Override
	public OnClickListener getOnDeletePress() {
		return onDeletePress;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 210) {
				enableEditing();
			}
		}
	}

	/**
	 * Detaches the fixed rows' listeners and rebuilds the group. A "new context" row goes at index
	 * 0 with its selector opening the editor, followed by every context, hidden ones included,
	 * from index 1. The old row count plus one is passed as the total.
	 */
	private void enableEditing() {
		findViewById(R.id.sel_all).setOnClickListener(null);
		findViewById(R.id.sel_nocontext).setOnClickListener(null);
		((LinearLayout) findViewById(R.id.groupOfContexts)).removeAllViews();
		int size = groupList.size();
		groupList = new ArrayList<ListGroupItem>();

		ListGroupItem item = ListGroupItem.inflateListGroupItem(this,
				"context", 0L, R.id.groupOfContexts, 0, size + 1, true);
		item.getSelectorView(findViewById(R.id.groupOfContexts))
				.setOnClickListener(onContextEditPress);
		item.getLabelView(findViewById(R.id.groupOfContexts)).setText(
				R.string.btn_new_context);
		groupList.add(item);
		buildListGroup(1);
		contextCheckDecorator(1);
		setEditButton(true);
		editing = true;
	}

	/**
	 * Restores the fixed rows' listeners and rebuilds only the visible contexts from index 0.
	 */
	private void disableEditing() {
		findViewById(R.id.sel_all).setOnClickListener(onContextPress);
		findViewById(R.id.sel_nocontext).setOnClickListener(onContextPress);
		((LinearLayout) findViewById(R.id.groupOfContexts)).removeAllViews();
		groupList = new ArrayList<ListGroupItem>();
		buildListGroup(0);
		contextCheckDecorator(0);
		setEditButton(false);
		editing = false;
	}

	/**
	 * Offset 0 lists only visible contexts as selectable rows. A positive offset lists all
	 * contexts, with edit icons, editor links and hidden ones greyed. Each row gets position i +
	 * offset out of size + offset, so three contexts at offset 1 get positions 1 to 3 of 4.
	 */
	private void buildListGroup(int offset) {
		LinearLayout groupView = (LinearLayout) findViewById(R.id.groupOfContexts);
		List<GtdContext> contexts;
		if (offset > 0)
			contexts = mDao.findAll();
		else
			contexts = mDao.findAllVisible();
		// In edit mode the group stays shown even with no contexts, to hold the "new context" row.
		if (offset > 0 || !contexts.isEmpty())
			groupView.setVisibility(View.VISIBLE);
		if (!contexts.isEmpty()) {
			int size = contexts.size();
			for (int i = 0; i < size; i++) {
				GtdContext context = contexts.get((i));
				ListGroupItem item = ListGroupItem.inflateListGroupItem(this,
						"context", context.getId(), R.id.groupOfContexts,
						i + offset, size + offset, false);
				item.getLabelView(groupView).setText(context.getTitle());
				item.getEditIconView(groupView).setOnClickListener(
						onEditItemPress);
				item.getEditIconView(groupView).setTag(context.isVisible());
				if (offset > 0) {
					item.getEditIconView(groupView).setVisibility(View.VISIBLE);
					item.getSelectorView(groupView).setOnClickListener(
							onContextEditPress);
					if (mFilterIdList.contains(context.getId()))
						item.getCheckedView(groupView).setVisibility(
								View.VISIBLE);
				} else {
					item.getChevronView(groupView).setVisibility(View.GONE);
					item.getSelectorView(groupView).setOnClickListener(
							onContextPress);
				}
				item.getIconView(groupView).setColor(context.getColor());
				// Hidden contexts start flipped and grey, matching the Boolean tag set above.
				if (offset > 0 && !context.isVisible())
					contextVisibilityDecorator(item.getEditIconView(groupView),
							false);
				groupList.add(item);
				setCountersOnView(item.getSelectorView(groupView),
						mCountMap.get(context.getId()));
			}
		}
	}

	/**
	 * Shows or hides the flipper's second view with a slide and rotates the icon. The label turns
	 * white or black by theme when visible, and grey when hidden.
	 */
	private void contextVisibilityDecorator(View buttonView, boolean visible) {
		ViewFlipper flipper = (ViewFlipper) ((ViewGroup) buttonView.getParent())
				.findViewById(R.id.flipper);
		if (visible) {
			if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar)
			((TextView) ((ViewGroup) buttonView.getParent())
					.findViewById(R.id.sel_label)).setTextColor(Color.WHITE);
			else
			((TextView) ((ViewGroup) buttonView.getParent())
					.findViewById(R.id.sel_label)).setTextColor(Color.BLACK);
			buttonView.startAnimation(AnimationUtils.loadAnimation(buttonView.getContext(),
					R.anim.rotate_90_0));
			flipper.setInAnimation(ListGroupItem.inFromLeftAnimation());
			flipper.setOutAnimation(ListGroupItem.outToRightAnimation());
			flipper.showPrevious();
		} else {
			((TextView) ((ViewGroup) buttonView.getParent())
					.findViewById(R.id.sel_label)).setTextColor(Color.GRAY);
			buttonView.startAnimation(AnimationUtils.loadAnimation(buttonView.getContext(),
					R.anim.rotate_0_90));
			flipper.setInAnimation(ListGroupItem.inFromRightAnimation());
			flipper.setOutAnimation(ListGroupItem.outToLeftAnimation());
			flipper.showNext();
		}
	}

	/**
	 * With mEditMode set, every check mark from offset on is hidden. Otherwise the no-context row
	 * and each listed context are marked when their id is in the filter.
	 */
	private void contextCheckDecorator(int offset) {
		if (mEditMode) {
			for (int i = offset; i < groupList.size(); i++)
				groupList.get(i).getCheckedView(
						findViewById(R.id.groupOfContexts)).setVisibility(
						View.GONE);
			return;
		}

		boolean someoneDone = false;

		if (mFilterIdList.contains(0L)) {
			findViewById(R.id.sel_nocontext).findViewById(R.id.sel_checked)
					.setVisibility(View.VISIBLE);
			someoneDone = true;
		} else
			findViewById(R.id.sel_nocontext).findViewById(R.id.sel_checked)
					.setVisibility(View.INVISIBLE);

		for (int i = offset; i < groupList.size(); i++) {
			long entityId = (Long) groupList.get(i)
					.getSelectorView(findViewById(R.id.groupOfContexts))
					.getTag();
			if (mFilterIdList.contains(entityId)) {
				groupList.get(i).getCheckedView(
						findViewById(R.id.groupOfContexts)).setVisibility(
						View.VISIBLE);
				someoneDone = true;
			} else
				groupList.get(i).getCheckedView(
						findViewById(R.id.groupOfContexts)).setVisibility(
						View.INVISIBLE);
		}

		// If no shown row matched, the filter holds only ids that are not on screen and is
		// cleared. For example, a filter [5] for a hidden context 5 becomes empty, and select-all
		// gets the mark.
		if (!someoneDone)
			mFilterIdList.clear();

		if (mFilterIdList.isEmpty())
			findViewById(R.id.sel_all).findViewById(R.id.sel_checked)
					.setVisibility(View.VISIBLE);
		else
			findViewById(R.id.sel_all).findViewById(R.id.sel_checked)
					.setVisibility(View.INVISIBLE);
	}

	/**
	 * Flips the multiple-selection preference and its icon; other view ids are ignored.
	 */
	public void clickHandler(View event) {
		switch (event.getId()) {
		case R.id.sel_multiple_choice:

			boolean check = isMultipleChoiceEnabled();
			mPreferences
					.edit()
					.putBoolean(
							getString(R.string.key_pref_multiple_selection_context),
							!check).commit();

			((ImageView) findViewById(R.id.multipleSelection))
					.setImageResource(!check ? R.drawable.btn_check_on
							: R.drawable.btn_check_off);

			break;
		}
	}

	/**
	 * Falls back to the def_pref_multiple_selection string resource, parsed as a boolean.
	 */
	private boolean isMultipleChoiceEnabled() {
		boolean check = mPreferences
				.getBoolean(
						getString(R.string.key_pref_multiple_selection_context),
						Boolean.parseBoolean(getString(R.string.def_pref_multiple_selection)));
		return check;
	}
}
