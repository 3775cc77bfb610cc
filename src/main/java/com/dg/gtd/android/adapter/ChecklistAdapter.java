/*
 * Shows a cursor of tasks as checklist rows that can be reordered by dragging and completed by
 * tapping a checkbox. A touch on a row's move handle records where the drag starts and starts it.
 * onItemMove tracks the target position as the row passes others. onInteractionOver, at the end of
 * the gesture, rewrites every row's importance in one transaction to match the new order. The
 * checkbox listener either opens a confirmation dialog or toggles completion directly, then
 * reports the change to the hosting context, which must implement OnCompleteCascade.
 */
package com.dg.gtd.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.md.AbstractTaskListAdapter;
import com.dg.gtd.md.helper.ItemTouchHelperAdapter;
import com.dg.gtd.md.helper.OnDragStartListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChecklistAdapter extends AbstractTaskListAdapter implements ItemTouchHelperAdapter {

    private static final String TAG = ChecklistAdapter.class.getSimpleName();
    /**
     * These are keys into mMovedItem, not list positions.
     */
    private static final int FROM_POS = 0;
    private static final int TO_POS = 1;

    private final OnDragStartListener mDragStartListener;
    private LayoutInflater mInflater;
    /**
     * Holds the drag's start position under FROM_POS and its current target under TO_POS. It is
     * cleared between drags, and reads from an empty array return 0, so from equals to and nothing
     * is reordered.
     */
    private SparseIntArray mMovedItem = new SparseIntArray();
    /**
     * When Toodledo sync is enabled, reordering leaves the MODIFIED column untouched.
     */
    private boolean mToodledoEnabled;
    private boolean mConfirmCompletionFromChecklist;

    public ChecklistAdapter(Context context, Cursor cursor, TaskDAOImpl dao, boolean showCompleted, OnDragStartListener dragListener) {
        super(context, cursor, dao, showCompleted);
        mDragStartListener = dragListener;
        mInflater = LayoutInflater.from(context);

        loadPreferences(context);

        cbListener = new View.OnClickListener() {

            public void onClick(View v) {
                mCb = (ImageView) v;
                // The task id and completed timestamp come from view tags; a completed value of 0
                // means the task is still open.
                Long id = (Long) v.getTag(R.id.tag_key_taskId);
                Long completed = (Long) v.getTag(R.id.tag_key_completed);

                long completedDate = 0;
                // A time is stamped only when completing; un-completing passes 0.
                if (completed == 0) completedDate = Calendar.getInstance().getTimeInMillis();
                Task task = mDao.findById(id);

                // The confirmation dialog applies only to completing a task. Un-completing always
                // toggles straight away.
                if (completed == 0 && mConfirmCompletionFromChecklist) GuiHelper.createDialogComplete(mContext, mDao, task).show();
                else {
                    TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(v.getContext());
                    // After toggling, the context is cast to OnCompleteCascade; a host that does
                    // not implement it throws ClassCastException.
                    TaskManager.toggleComplete(mContext, mDao, noteDao, task, completedDate);

                    ((OnCompleteCascade) mContext).toggled(id, completedDate);
                }
            }
        };
    }

    private void loadPreferences(Context context) {
        mConfirmCompletionFromChecklist = ApplUtility.getPreferences(mContext).getBoolean(context.getString(R.string.key_pref_confirm_complete_task_from_checklist), Boolean.parseBoolean(context.getString(R.string.def_pref_confirm_complete_task_from_checklist)));
        mToodledoEnabled = CloudingUtility.isToodledoSyncEnabled(context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor c, Task task) {
        holder.title.setText(task.getTitle());

        // An empty note hides both the note text and its icon, so a recycled row does not keep
        // stale content.
        if (task.getNote().length() > 0) {
            holder.note.setText(GuiHelper.fromHtml(mContext, task.getNote(), false));
            holder.note.setVisibility(View.VISIBLE);
            holder.note_icon.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
            holder.note_icon.setVisibility(View.GONE);
        }

        if (task.isStarred()) {
            holder.star_icon.setVisibility(View.VISIBLE);
        } else {
            holder.star_icon.setVisibility(View.GONE);
        }

        // The position from the latest bind is stored on the holder so the touch listener reads it
        // when the drag begins.
        holder.position = c.getPosition();
        holder.move.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts a drag. Returning false lets the event continue to other
                // handlers.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mMovedItem.clear();
                    mMovedItem.put(FROM_POS, holder.position);
                    mMovedItem.put(TO_POS, holder.position);
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.task_checklist_row, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the target is updated, so a chain of moves collapses into one reorder. For example,
        // dragging from 2 past 3 to 4 calls (2,3) then (3,4), which leaves from=2 and to=4.
        mMovedItem.put(TO_POS, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // This only updates the display; neither the database nor the cursor is changed.
        notifyItemRemoved(position);
    }

    @Override
    public void onInteractionOver() {
        int from = mMovedItem.get(FROM_POS);
        int to = mMovedItem.get(TO_POS);

        // A drag that ends where it started writes nothing.
        if (from != to) dragDropCompleted(from, to);
        mMovedItem.clear();
    }

    private void dragDropCompleted(int from, int to) {
        Cursor cursor = getCursor();
        cursor.moveToFirst();

        int count = cursor.getCount();
        List<Long> ids = new ArrayList<Long>();

        // Collects task ids in the cursor's current display order.
        for (int i = 0; i < count; i++) {
            long id = cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value()));
            cursor.getString(cursor.getColumnIndex(Task.Column.TITLE.value()));
            ids.add(i, id);

            cursor.moveToNext();
        }

        // Moves the dragged id to its new slot. For example, [A,B,C,D] with from=0 and to=2
        // becomes [B,C,D] and then [B,C,A,D].
        long id = ids.get(from);
        ids.remove(from);
        ids.add(to, id);

        long now = System.currentTimeMillis();

        SQLiteDatabase db = DbAdapter.getInstance(mContext).getDb();
        // Every row's update commits together; if an exception escapes, endTransaction rolls all
        // of them back.
        db.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                // Importance is set to the row's new index, so the top row gets 0. Every row is
                // rewritten, not only the moved one.
                values.put(Task.Column.IMPORTANCE.value(), i);
                if (!mToodledoEnabled) values.put(Task.Column.MODIFIED.value(), now);

                db.update("task", values, Task.Column.ID.value() + "=" + ids.get(i), null);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Reloads the cursor so the list shows the stored order.
        cursor.requery();
    }

}
