/*
 * Cursor-backed RecyclerView adapter for task rows, with a normal mode that shows a completion
 * icon and a bulk mode that shows a selection box and a star toggle instead. onBindViewHolder
 * turns the cursor row into a Task through the DAO and applies any pending completion value from
 * mToggledMap. It then tags each icon with the task id, so that the listeners shared by all rows
 * know which task was clicked, and finally hands the row to the subclass's three-argument
 * onBindViewHolder. Bulk picks are kept by task id in mToggledBulkMap, and their count is reported
 * through Callback.toggleBulkOperations; position-based selection is kept separately in
 * selectedItems.
 */
package com.dg.gtd.md;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.gtd.android.adapter.BulkUpdateAdapterIF;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.md.helper.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTaskListAdapter extends CursorRecyclerViewAdapter<AbstractTaskListAdapter.ViewHolder> implements BulkUpdateAdapterIF {

	public boolean mBusy;
	/**
	 * Completion icon that cbInvalidate redraws; it has to be set before that method is called.
	 */
	protected ImageView mCb;
	
	/**
	 * Bulk-selection icon that was clicked last, reassigned on each click by cbBulkListener.
	 */
	protected ImageView mCbBulk;
	
	/**
	 * Star icon that was clicked last in bulk mode.
	 */
	protected ImageView mCbBulkStar;
	
	/**
	 * Task id mapped to a completion value that replaces the cursor's completed value when the row
	 * is bound; cbInvalidate also reads it.
	 */
	protected Map<Long, Long> mToggledMap = new HashMap<Long, Long>();
	
	/**
	 * Task ids picked in bulk mode; only whether a key is present matters, since every stored
	 * value is true.
	 */
	protected Map<Long, Boolean> mToggledBulkMap = new HashMap<Long, Boolean>();
	
	protected TaskDAOImpl mDao;
	
	/**
	 * Chooses which icons onBindViewHolder shows: the bulk selection and star icons, or the
	 * completion icon.
	 */
	protected boolean mIsBulkUpdating;
	
	/**
	 * Click listener attached to the completion icon on every bind; this class does not assign it.
	 */
	protected OnClickListener cbListener;
	
	protected OnClickListener cbBulkListener;
	
	protected OnClickListener cbBulkStarListener;
	
	/**
	 * Has to be non-null before a bulk click or enableBulkUpdate, both of which call it without a
	 * check; the row click listeners do check it for null.
	 */
	private AbstractTaskListAdapter.Callback callback;
	
	/**
	 * Receives row clicks as adapter positions, and the number of tasks picked in bulk mode.
	 */
	public interface Callback {
		void onItemClick(int position);
		void onItemLongClick(int position);
		void toggleBulkOperations(int listSize);
	}
	
	/**
	 * Selected adapter positions, kept apart from mToggledBulkMap, which is keyed by task id.
	 */
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	
	/**
	 * The bulk listeners are built once here and shared by all rows; each one finds its task
	 * through the id tag that onBindViewHolder sets on the clicked view.
	 */
	public AbstractTaskListAdapter(Context context, Cursor cursor, TaskDAOImpl dao, boolean isBulkUpdating) {
		super(context, cursor);
		mDao = dao;
		mIsBulkUpdating = isBulkUpdating;
		
		cbBulkListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Long taskId = (Long) v.getTag(R.id.tag_key_taskId);
            	// A click toggles membership, so clicking task 7 twice leaves the map as it was.
            	if (mToggledBulkMap.get(taskId) != null) {
            		mToggledBulkMap.remove(taskId);
            	} else {
            		mToggledBulkMap.put(taskId, true);
            	}  
            	
            	mCbBulk = ((ImageView) v);
            	// The icon is chosen from the map after the toggle, so it always matches the new
            	// membership.
            	mCbBulk.setImageResource(mToggledBulkMap.get(taskId) != null ? R.drawable.checked_on_bulk_update : R.drawable.checked_off_bulk_update);
            	mCbBulk.invalidate();    
            	
            	callback.toggleBulkOperations(mToggledBulkMap.size());
            }
        };
        
        cbBulkStarListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Long taskId = (Long) v.getTag(R.id.tag_key_taskId);
            	// Reads the starred state that onBindViewHolder stored on the view, then flips it.
            	boolean isStarred = (Boolean) v.getTag(R.id.tag_key_starred);
            	isStarred = !isStarred;
            	
            	 mCbBulkStar = ((ImageView) v);
            	// In the dark theme the empty star uses a separate drawable.
            	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
            		mCbBulkStar.setImageResource(isStarred ? R.drawable.star_yellow : R.drawable.star_empty_dark);
            	} else {
            		mCbBulkStar.setImageResource(isStarred ? R.drawable.star_yellow : R.drawable.star_empty);            		
            	}
            	
            	// The new starred state is stored first, and the cursor is then requeried so that
            	// rows bound later read the stored value.
            	mDao.toggleStarred(taskId, isStarred);
            	getCursor().requery();
            }
        };
	}
	
	/**
	 * Reports the current bulk count right away, so the callback must not be null.
	 */
	public void setCallback(final Callback callback) {
		this.callback = callback;
		callback.toggleBulkOperations(mToggledBulkMap.size());		
	}
	
    @Override
	public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
    	
    	// Click listeners are set again on each bind, so they carry the cursor position of this
    	// bind.
    	setItemClickListener(holder, cursor.getPosition());
    	
    	Task task = mDao.toModel(cursor);
    	holder.mItem = task;
    	long completedValue = task.getCompleted();
    	// A pending completion toggle wins over the cursor, so the row shows the toggled state
    	// before the database reflects it.
    	Long toggled = mToggledMap.get(task.getId());
    	if (toggled != null) {
    		completedValue = toggled;
    	}
    	
    	// Bulk mode hides the completion icon and shows the selection box, whose image comes from
    	// mToggledBulkMap membership.
    	if (mIsBulkUpdating) {
    		holder.completed.setVisibility(View.GONE);
    		holder.bulkCheck.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
    		holder.bulkCheck.setVisibility(View.VISIBLE);
    		holder.bulkCheck.setImageResource(mToggledBulkMap.get(task.getId()) != null ? R.drawable.checked_on_bulk_update : R.drawable.checked_off_bulk_update);
    		
    		holder.bulkStar.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
    		holder.bulkStar.setVisibility(View.VISIBLE);
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
        		holder.bulkStar.setImageResource(task.isStarred() ? R.drawable.star_yellow : R.drawable.star_empty_dark);
        	} else {
        		holder.bulkStar.setImageResource(task.isStarred() ? R.drawable.star_yellow : R.drawable.star_empty);        		
        	}
    	} else {
    		holder.bulkCheck.setVisibility(View.GONE);
    		holder.completed.setVisibility(View.VISIBLE);
        	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
        		holder.title.setTextColor(Color.WHITE);
        		holder.completed.setImageResource(completedValue > 0 ? R.drawable.checked_dark : R.drawable.unchecked_dark);    		
        	} else {
        		holder.title.setTextColor(Color.BLACK);
        		holder.completed.setImageResource(completedValue > 0 ? R.drawable.checked : R.drawable.unchecked);
        	}
        	
        	holder.bulkStar.setVisibility(View.GONE);        	
    	}
    	
        // The tags are read back by cbListener; tag_key_completed holds the effective value,
        // including any pending toggle.
        holder.completed.setOnClickListener(cbListener);
		holder.completed.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		holder.completed.setTag(R.id.tag_key_completed, completedValue);
        
        // Listeners and tags are set in both modes, even on hidden icons, so a recycled view never
        // keeps another task's id.
        holder.bulkCheck.setOnClickListener(cbBulkListener);
        holder.bulkCheck.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
        
        holder.bulkStar.setOnClickListener(cbBulkStarListener);
        holder.bulkStar.setTag(R.id.tag_key_taskId, cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
        // cbBulkStarListener reads this starred state back when the star is clicked.
        holder.bulkStar.setTag(R.id.tag_key_starred, task.isStarred());
    	
    	// The subclass binds the rest of the row using the Task already read here.
    	onBindViewHolder(holder, cursor, task);
    }
	
    public abstract void onBindViewHolder(ViewHolder holder, Cursor cursor, Task task);
    
    /**
     * The position is fixed when the listeners are created, so a click reports the position the
     * row had at bind time.
     */
    public void setItemClickListener(final ViewHolder holder, final int position) {
    	holder.itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onItemClick(position);
				} 
			}
		});
    	

    	holder.itemView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (callback != null) {
					callback.onItemLongClick(position);
					// A long click is consumed only when a callback exists to handle it.
					return true;
				}
				return false;
			}
		});
    }

	/**
	 * Flips the selection of one position and asks for only that row to be redrawn.
	 */
	public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
    	notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come out in ascending order; for
     * example, toggling 5 and then 2 yields [2, 5].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
            new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Each selected position is turned into a task id by moving the shared cursor to it, which
     * leaves the cursor on the last selected row; if nothing is selected, the result is an empty
     * array.
     */
    public long[] getSelectedItemIds() {
        List<Integer> items = getSelectedItems();
        long[] taskIds = new long[items.size()];
		if (!items.isEmpty()) {
			Cursor cursor = getCursor();
			for (int i=0; i<taskIds.length;i++) {
				cursor.moveToPosition(items.get(i));
				taskIds[i] = cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value()));
			}
		}
        return taskIds;
    }

    /**
     * Looks up every child view once per row view; a view that is absent from the inflated layout
     * is null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    	public final TextView groupHeader;
    	public final ImageView completed;
    	public final View breadcrumbContainer;
    	public final TextView breadcrumb; 
    	public final TextView title;
    	public final ImageView note_icon;
    	public final TextView due_date; 
    	public final TextView duration;  
    	public final TextView taskCounter;  
    	public final TextView overdueTaskCounter;   
    	public final ImageView star_icon;  
    	public final ImageView bulkCheck;  
    	public final ImageView bulkStar;  
    	public final ImageView alarm_icon;  
    	public final ImageView repeat_icon;  
    	public final ImageView task_type;   
    	public final ViewGroup tagLayout; 
    	public final TextView folderTag;  
    	public final TextView contextTag; 
    	public final TextView note; 
    	public final TextView tagsText; 
    	public final View tags; 
    	public final View status_layout; 
    	public final View goal_layout; 
    	public final TextView status; 
    	public final TextView goal; 
    	public final TextView loadingCounters; 
    	public final ViewGroup counterLayout; 
    	public final ImageView subtask; 
    	public final ImageView priorityRight;
    	public final ImageView priorityLeft;
    	public final ImageView move;
    	public final ImageView floating;

    	public Task mItem;
    	public int position = -1;
    	
        public ViewHolder(View v) {
            super(v);
            groupHeader = (TextView) v.findViewById(R.id.groupHeader);
            completed = (ImageView) v.findViewById(R.id.completed);
            bulkCheck = (ImageView) v.findViewById(R.id.bulkCheck);
            breadcrumbContainer = (View) v.findViewById(R.id.breadcrumbContainer);
            breadcrumb = (TextView) v.findViewById(R.id.breadcrumb);
            title = (TextView) v.findViewById(R.id.title);
            note_icon = (ImageView) v.findViewById(R.id.note_icon);
            due_date = (TextView) v.findViewById(R.id.due_date);
            duration = (TextView) v.findViewById(R.id.duration);
            taskCounter = (TextView) v.findViewById(R.id.taskCounter);
            overdueTaskCounter = (TextView) v.findViewById(R.id.overdueTaskCounter);
            star_icon = (ImageView) v.findViewById(R.id.star_icon);
            bulkStar = (ImageView) v.findViewById(R.id.bulkStar);
            alarm_icon = (ImageView) v.findViewById(R.id.alarm_icon);
            repeat_icon = (ImageView) v.findViewById(R.id.repeat_icon);
            task_type = (ImageView) v.findViewById(R.id.task_type);   
            tagLayout = (ViewGroup) v.findViewById(R.id.tagLayout);   
            folderTag = (TextView) v.findViewById(R.id.folderTag);
            contextTag = (TextView) v.findViewById(R.id.contextTag); 
            note = (TextView) v.findViewById(R.id.note); 
            tagsText = (TextView) v.findViewById(R.id.tagsText); 
            tags = v.findViewById(R.id.tags); 
            status_layout = v.findViewById(R.id.status_layout); 
            goal_layout = v.findViewById(R.id.goal_layout); 
            status = (TextView) v.findViewById(R.id.status); 
            goal = (TextView) v.findViewById(R.id.goal); 
            loadingCounters = (TextView) v.findViewById(R.id.loadingCounters); 
            counterLayout = (ViewGroup) v.findViewById(R.id.counterLayout); 
            subtask = (ImageView) v.findViewById(R.id.subtask); 
            priorityRight = (ImageView) v.findViewById(R.id.priority_right);
            priorityLeft = (ImageView) v.findViewById(R.id.priority_left);
            floating = (ImageView) v.findViewById(R.id.floatingFlag);
            move = (ImageView) v.findViewById(R.id.move);
        }
        
        @Override
	    public void onItemSelected() {
        	itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.pressed_light));
	    }

	    @Override
	    public void onItemClear() {
        	itemView.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.item_selector));
	    }    	
    }

	/**
	 * Returns the map itself, so changes made by callers affect the next bind.
	 */
	public Map<Long, Long> getToggledMap() {
		return mToggledMap;
	}

	public Map<Long, Boolean> getToggledBulkMap() {
		return mToggledBulkMap;
	}

	@Override
	public void enableBulkUpdate() {
		mToggledBulkMap.clear();
		mIsBulkUpdating = true;
		callback.toggleBulkOperations(mToggledBulkMap.size());
	}

	@Override
	public void disableBulkUpdate() {
		mToggledBulkMap.clear();
		mIsBulkUpdating = false;
	}
	
	public boolean isBulkUpdating() {
		return mIsBulkUpdating;
	}

	/**
	 * The ids come out in HashMap iteration order, not in the order they were picked.
	 */
	public long[] getTaskIds() {
		long[] taskIds = new long[mToggledBulkMap.size()];
		int pos = 0;
		for (Long taskId : mToggledBulkMap.keySet()) {
			taskIds[pos] = taskId;
			pos++;
		}
		return taskIds;
	}
	
    /**
     * mToggledMap must hold an entry for taskId, because the null check needed to compare its
     * value with 0 is not done, and mCb must already point at the icon to redraw.
     */
    public void cbInvalidate(Long taskId) {
    	Long completedValue = mToggledMap.get(taskId);
    	if (GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
    		mCb.setImageResource((completedValue > 0 ? R.drawable.checked_dark : R.drawable.unchecked_dark));    		
    	} else {
    		mCb.setImageResource((completedValue > 0 ? R.drawable.checked : R.drawable.unchecked));
    	}

    	mCb.setTag(R.id.tag_key_completed, completedValue);
    	mCb.invalidate();
    }
}
