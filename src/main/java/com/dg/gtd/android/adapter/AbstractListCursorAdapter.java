/*
 * Base cursor adapter for task lists that binds each row's completion icon, bulk-selection icon
 * and bulk star, and switches between a normal mode and a bulk-update mode. Subclasses supply
 * newView, which must tag each row with a ViewHolder that bindView later reads. Per-task state
 * lives in two maps keyed by task id. One overrides the stored completed value; the other holds
 * bulk selections, and its size is reported to the hosting TaskList. The shared click listeners
 * take the task id from view tags that bindView sets.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractListCursorAdapter extends CursorAdapter implements BulkUpdateAdapterIF
{
	/**
	 * Set only when the constructing context is a TaskList; the bulk listener and enableBulkUpdate
	 * call it without a check, so those paths need a TaskList context.
	 */
	protected TaskList mActivity;
	protected TaskDAOImpl    mDao;
	/**
	 * Chooses which branch bindView takes; a change shows only on rows bound afterwards.
	 */
	protected boolean        mIsBulkUpdating;

	/**
	 * bindView attaches whatever value this holds at bind time to each row's completed icon, so it
	 * must be set before rows bind.
	 */
	protected  View.OnClickListener	cbListener;
	protected  View.OnClickListener cbBulkListener;
	protected  View.OnClickListener cbBulkStarListener;
	protected Context mContext;
	protected ImageView mCb;
	protected ImageView mCbBulk;
	protected ImageView mCbBulkStar;	
	
	/**
	 * Task id to completed value; an entry here overrides the task's stored completed value when
	 * bindView draws the icon, and a value above zero draws it checked.
	 */
	protected Map<Long, Long> 		mToggledMap       = new HashMap<Long, Long>();
	/**
	 * Selected task ids for bulk update; only key presence matters, and the map's size is the
	 * count sent to the activity.
	 */
	protected Map<Long, Boolean> 	mToggledBulkMap   = new HashMap<Long, Boolean>();

	

	/**
	 * Both listeners are built once here and shared by every row, so they rely only on the tags
	 * bindView sets, never on row position.
	 */
	protected AbstractListCursorAdapter(Context context, Cursor c, TaskDAOImpl dao, boolean autoReQuery, boolean isBulkUpdating) {
		super(context, c, autoReQuery);
		mDao = dao;
		mIsBulkUpdating = isBulkUpdating;
		mContext = context;
		
		// Toggle the bulk selection
		cbBulkListener = new View.OnClickListener() {
			public void onClick(View v) {

				// The id comes from the tag set in bindView; the null check makes a first click
				// add it and a second remove it, so tapping task 7 twice takes the count from 1
				// back to 0.
				Long taskId = (Long) v.getTag(R.id.tag_key_taskId);

				if(mToggledBulkMap.get(taskId) != null) {
					// Remove from the map
					mToggledBulkMap.remove(taskId);
				} else {
					// Add into the map
					mToggledBulkMap.put(taskId, true);
				}
				mCbBulk = (ImageView) v;
				// Looks the id up again after the toggle so the icon matches the new membership.
				mCbBulk.setImageResource(mToggledBulkMap.get(taskId) != null ? R.drawable.checked_on_bulk_update : R.drawable.checked_off_bulk_update);
				mCbBulk.invalidate();
				
				// Sends the current selection count to the activity after every click.
				mActivity.toggleBulkOperations(mToggledBulkMap.size());
			}
		};
		
		// Toggle the star
			cbBulkStarListener = new View.OnClickListener() {
			
			public void onClick(View v) {

				Long taskId = (Long) v.getTag(R.id.tag_key_taskId);
				// Reads the state bindView stored and flips it, so a tag of false draws the yellow
				// star and writes true.
				boolean starred = (Boolean) v.getTag(R.id.tag_key_starred);
				starred = !starred;
				
				mCbBulkStar = (ImageView) v;
				if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
					mCbBulkStar.setImageResource(starred ? R.drawable.star_yellow : R.drawable.star_empty_dark);
				} else {
					mCbBulkStar.setImageResource(starred ? R.drawable.star_yellow : R.drawable.star_empty);
				}
				
				// Persists the new value, then requery rebinds the rows so the starred tag holds
				// the stored value before the next click.
				mDao.toggleStarred(taskId, starred);
				getCursor().requery();
			}
		};
		
		// Reports a count of 0 because the selection map starts empty.
		if(context instanceof TaskList) {
			mActivity = (TaskList) context;
			mActivity.toggleBulkOperations(mToggledBulkMap.size());
		}
	}

	@Override
	abstract public View newView(Context context, Cursor cursor, ViewGroup parent);


	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		final AbstractListCursorAdapter.ViewHolder holder = (AbstractListCursorAdapter.ViewHolder) view.getTag();

		// The cursor row becomes a Task, then the toggled map wins over its completed value:
		// completed 0 with a map entry of 1 draws a checked icon.
		final Task task = this.mDao.toModel(cursor);
		// Overwrite the complete flag according to the toggle status
		long completedOverwrite = task.getCompleted();
		Long toggled = mToggledMap.get( task.getId() );
		if(toggled != null) {
			
			completedOverwrite = toggled;

		}
		

		// Check if bulk updating
		if(mIsBulkUpdating) {
			// Bulk mode hides the completed icon and shows the selection and star icons; selection
			// comes from the bulk map, so it survives scrolling and rebinding.
			holder.completed.setVisibility(View.GONE);
			
			// Add task id to the tag
			holder.bulkCheck.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
			holder.bulkCheck.setVisibility(View.VISIBLE);
			holder.bulkCheck.setImageResource(mToggledBulkMap.get(task.getId()) != null ? R.drawable.checked_on_bulk_update : R.drawable.checked_off_bulk_update);
			
			// Bulk Star
			holder.bulkStar.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
			holder.bulkStar.setVisibility(View.VISIBLE);
			
			if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
				holder.bulkStar.setImageResource(task.isStarred() ? R.drawable.star_yellow : R.drawable.star_empty_dark);
			} else {
				holder.bulkStar.setImageResource(task.isStarred() ? R.drawable.star_yellow : R.drawable.star_empty);
			}
			
		} else {
			// Normal mode picks title colour and icon by theme, using the overridden completed
			// value rather than the stored one.
			holder.completed.setVisibility(View.VISIBLE);
			holder.bulkCheck.setVisibility(View.GONE);
			
			if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
				holder.title.setTextColor(Color.WHITE);
				holder.completed.setImageResource(completedOverwrite > 0 ? R.drawable.checked_dark : R.drawable.unchecked_dark);
			} else {
				holder.title.setTextColor(Color.BLACK);
				holder.completed.setImageResource(completedOverwrite > 0 ? R.drawable.checked : R.drawable.unchecked);
			}
			
			// Bulk Star
			holder.bulkStar.setVisibility(View.GONE);
		}
		
		// Single
		holder.completed.setOnClickListener(cbListener);

		// Add task id & completed status to the tag
		holder.completed.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		// Stores the overridden value so the click listener starts from the state that is drawn.
		holder.completed.setTag(R.id.tag_key_completed, completedOverwrite);

		// Bulk
		holder.bulkCheck.setOnClickListener(cbBulkListener);

		// Add task id to the tag
		holder.bulkCheck.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		
		// Bulk Star
		holder.bulkStar.setOnClickListener(cbBulkStarListener);
		// Listeners and tags are set in both modes, so a recycled row is ready whichever mode is
		// active; the starred tag is refreshed on every bind because the star listener flips it.
		holder.bulkStar.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		holder.bulkStar.setTag(R.id.tag_key_starred, task.isStarred());
	}
	
	/**
	 * Returns the live map, so entries callers add change what bindView draws.
	 */
	public Map<Long, Long> getToggledMap() {
		return mToggledMap;
	}
	
	/**
	 * Redraws mCb from the toggled entry for taskId and stores it in the tag; the entry must exist
	 * because the comparison unboxes it, and mCb must already refer to a row's icon.
	 */
	public void cbInvalidate(Long taskId) {
		
		Long completedOverwrite = mToggledMap.get(taskId);
		
		if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
			mCb.setImageResource(completedOverwrite > 0 ? R.drawable.checked_dark : R.drawable.unchecked_dark);
		} else {
			mCb.setImageResource(completedOverwrite > 0 ? R.drawable.checked : R.drawable.unchecked);
		}
		mCb.setTag(R.id.tag_key_completed, completedOverwrite);
		mCb.invalidate();
	}
	
	/**
	 * Returns the live selection map used by bindView and getTaskIds.
	 */
	public Map<Long, Boolean> getToggledBulkMap() {
		return mToggledBulkMap;
	}
	
	/**
	 * Caches a row's child views by id; bindView casts the row's tag to this type, so newView must
	 * store one there.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
			public final View mView;
			public final TextView groupHeader;
			public final ImageView completed;
			public final ImageView bulkCheck;
			public final View breadcrumbContainer;
			public final TextView breadcrumb;
			public final TextView title;
			public final ViewGroup tagLayout;
			public final TextView folderTag;
			public final TextView contextTag;
			public final TextView note;
			public final TextView tagsText;
			public final View tags;
			public final View status_layout;
			public final TextView status;
			public final View goal_layout;
			public final TextView goal;
			public final TextView loadingCounters;
			public final ViewGroup counterLayout;
			public final TextView overdueTaskCounter;
			public final TextView taskCounter;
	        public final ImageView note_icon;
	        public final ImageView star_icon;
	        public final ImageView bulkStar;
			public final TextView due_date;
			public final ImageView alarm_icon;
			public final ImageView repeat_icon;
			public final ImageView task_type;
			public final ImageView subtask;
			public final ImageView priorityRight;
			public final ImageView priorityLeft;
	        public final ImageView floating;
			public final TextView duration;

			public ViewHolder(View view) {
				super(view);
				mView = view;
				
				groupHeader = (TextView) view.findViewById(R.id.groupHeader);
				completed = (ImageView) view.findViewById(R.id.completed);
				bulkCheck = (ImageView) view.findViewById(R.id.bulkCheck);
				breadcrumbContainer = view.findViewById(R.id.breadcrumbContainer);
				breadcrumb = (TextView) view.findViewById(R.id.breadcrumb);
				title = (TextView) view.findViewById(R.id.title);
				tagLayout = (ViewGroup) view.findViewById(R.id.tagLayout);
				folderTag = (TextView) view.findViewById(R.id.folderTag);
				contextTag = (TextView) view.findViewById(R.id.contextTag);
				note = (TextView) view.findViewById(R.id.note);
				tagsText = (TextView) view.findViewById(R.id.tagsText);
				tags = view.findViewById(R.id.tags);
				status_layout = view.findViewById(R.id.status_layout);
				status = (TextView) view.findViewById(R.id.status);
				goal_layout = view.findViewById(R.id.goal_layout);
				goal = (TextView) view.findViewById(R.id.goal);
				loadingCounters = (TextView) view.findViewById(R.id.loadingCounters);
				counterLayout = (ViewGroup) view.findViewById(R.id.counterLayout);
				overdueTaskCounter = (TextView) view.findViewById(R.id.overdueTaskCounter);
				taskCounter = (TextView) view.findViewById(R.id.taskCounter);
				note_icon = (ImageView) view.findViewById(R.id.note_icon);
				star_icon = (ImageView) view.findViewById(R.id.star_icon);
				bulkStar = (ImageView) view.findViewById(R.id.bulkStar);
				due_date = (TextView) view.findViewById(R.id.due_date);
				alarm_icon = (ImageView) view.findViewById(R.id.alarm_icon);
				repeat_icon = (ImageView) view.findViewById(R.id.repeat_icon);
				task_type = (ImageView) view.findViewById(R.id.task_type);
				subtask = (ImageView) view.findViewById(R.id.subtask);
				priorityRight = (ImageView) view.findViewById(R.id.priority_right);
				priorityLeft = (ImageView) view.findViewById(R.id.priority_left);
				floating = (ImageView) view.findViewById(R.id.floatingFlag);
				duration = (TextView) view.findViewById(R.id.duration);
			}
	}

	/**
	 * Clears any earlier selection before entering bulk mode and reports a count of 0, which needs
	 * mActivity set.
	 */
	public void enableBulkUpdate() {
		this.mToggledBulkMap.clear();
		this.mIsBulkUpdating = true;
		
		mActivity.toggleBulkOperations(mToggledBulkMap.size());
	}

	/**
	 * Clears the selection but, unlike enableBulkUpdate, does not notify the activity.
	 */
	public void disableBulkUpdate() {
		this.mToggledBulkMap.clear();
		this.mIsBulkUpdating = false;
	}
	
	public boolean isBulkUpdating() {
		return mIsBulkUpdating;
	}

	/**
	 * Copies the selected ids into an array sized to the map; order follows HashMap iteration, not
	 * click order, and no selection gives an empty array.
	 */
	public long[] getTaskIds() {
		long[] result = new long[mToggledBulkMap.size()];

		int i = 0;
		for(Long l : mToggledBulkMap.keySet()) {
			result[i++] = l;
		}
		
		return result;
	}
}
