/*
 * Binds notebook page rows from a cursor to list items, showing the title, the created and
 * modified dates, a colored folder tag and a highlight for a checked row. The date pattern, the
 * folder-color preference and a map of all folders are loaded once in the constructor, so they
 * reflect the state at the time the adapter is built. newView inflates a row and attaches a
 * ViewHolder, and bindView reuses that holder every time the view is bound again.
 */
package com.dg.gtd.android.notebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dg.gtd.android.activity.helper.TaskOverviewHelper;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.NotebookPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotebookPageAdapter extends CursorAdapter {
    static final String TAG  = NotebookPageAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Read once from preferences and passed to DateFormat.format together with each timestamp,
     * which that method treats as milliseconds.
     */
    private String mDatePattern;
    /**
     * When true, every folder tag uses the default color instead of the folder's own color.
     */
    private boolean mUseDefaultFolderColor;

    // list selection
    private int mCheckedPosition = -1;
    /**
     * A value of -1 matches no row. The position and the id are checked independently in bindView.
     */
    private long mCheckedId = -1;
    /**
     * Snapshot of folders keyed by id, filled once at construction by loadReferenceData.
     */
    private Map<Long, Folder> mFolderMap = new HashMap<>();

    /**
     * Taken from the first inflated row and used to reset the background of recycled rows that are
     * not checked.
     */
    private Drawable mOriginalColor; // list default white background

    public NotebookPageAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        loadPreferences(context);
        loadReferenceData(context);

    }

    /**
     * Holds a row's child views so bindView avoids repeated lookups. hold fills the fields and
     * returns the holder for chaining.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView created, modified;
        public ViewGroup tagLayout;
        public TextView folderTag;

        public ViewHolder hold(View v) {
            title = (TextView)v.findViewById(androidx.loader.R.id.title);
            created = (TextView)v.findViewById(R.id.created);
            modified = (TextView)v.findViewById(R.id.modified);
            tagLayout = (ViewGroup)v.findViewById(R.id.tagLayout);
            folderTag = (TextView)v.findViewById(R.id.folderTag);
            return this;
        }
    }

    /**
     * A row is highlighted when its position equals mCheckedPosition or its id equals mCheckedId,
     * and it is reset only when both differ. The dark theme uses a fixed blue color and other
     * themes use a selector resource. Because rows are recycled, the reset branch is needed to
     * clear a highlight left by an earlier bind.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        int titleTx = cursor.getColumnIndex(NotebookPage.Column.TITLE.value());
        holder.title.setText(cursor.getString(titleTx));

        int createdTx = cursor.getColumnIndex(NotebookPage.Column.CREATED.value());
        long timestamp = cursor.getLong(createdTx);
        holder.created.setText(DateFormat.format(mDatePattern, timestamp));

        int modifiedTx = cursor.getColumnIndex(NotebookPage.Column.MODIFIED.value());
        timestamp = cursor.getLong(modifiedTx);
        holder.modified.setText(DateFormat.format(mDatePattern, timestamp));

        int folderTx = cursor.getColumnIndex(NotebookPage.Column.FOLDER_ID.value());
        long folderId = cursor.getLong(folderTx);
        bindFolderContext(holder, folderId);

        if(cursor.getPosition() != mCheckedPosition && cursor.getLong(cursor.getColumnIndex(NotebookPage.Column.ID.value())) != mCheckedId) {
            view.setBackgroundDrawable(mOriginalColor); //reset color
        } else {
            if(GuiHelper.getThemeMd(context) == R.style.DGThemeDark_NoActionBar) {
                view.setBackgroundColor(Color.parseColor("#006699"));
            } else {
                view.setBackgroundResource(R.drawable.list_selector_blue);
            }
        }
    }

    /**
     * The background is captured here, before any bindView call changes it, so it holds the row
     * layout's default.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // holder pattern
        View view = mInflater.inflate(R.layout.notebook_pages_row, parent, false);
        final ViewHolder holder = new ViewHolder().hold(view);
        view.setTag(holder);


        if(mOriginalColor == null) {
            mOriginalColor = view.getBackground();
        }

        return view;
    }

    /**
     * Falls back to resource defaults when a preference is unset, and the boolean default is
     * parsed from a string resource.
     */
    public void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String def_useDefaultListColor = context.getString(R.string.def_use_default_list_color);
        mUseDefaultFolderColor = prefs.getBoolean(context.getString(R.string.key_pref_use_default_list_color),
                        Boolean.parseBoolean(def_useDefaultListColor));

        String datePattern = context.getString(R.string.def_short_date_format);
        mDatePattern = prefs.getString(context.getString(R.string.key_pref_notebook_date_format), datePattern);
    }

    /**
     * The DAO is released as soon as the list is read. A folder created after construction has no
     * map entry until a new adapter is built.
     */
    private void loadReferenceData(Context context) {
        FolderDAOImpl folderDao = new FolderDAOImpl(context);
        List<Folder> folders = folderDao.findAll();
        folderDao.destroy();

        for (Folder folder : folders) {
            mFolderMap.put(folder.getId(), folder);
        }
    }

    /**
     * Folder id 0 hides the tag, and any other id shows it. The tag takes the folder's color only
     * when the default-color preference is off and the folder is in the map; otherwise
     * DEF_COLOR_FOLDER is used.
     */
    private void bindFolderContext(final ViewHolder holder, long folderId) {
        if(folderId == 0) {
            holder.tagLayout.setVisibility(View.GONE);

        } else {
            Folder folder = mFolderMap.get(folderId);
            holder.tagLayout.setVisibility(View.VISIBLE);
            // An id missing from the map still shows the tag. Its text is cleared and the
            // default color is used.
            if(folder != null) {
                holder.folderTag.setText(folder.getTitle());
            } else {
                holder.folderTag.setText("");
            }

            //general style; mutated so each row keeps its own color
            GradientDrawable drawable;
            if(GuiHelper.getThemeMd(mContext) == R.style.DGThemeDark_NoActionBar) {
                drawable = (GradientDrawable) holder.folderTag.getResources().getDrawable(
                        R.drawable.tag_folder_dark).mutate();
            } else {
                drawable = (GradientDrawable) holder.folderTag.getResources().getDrawable(
                        R.drawable.tag_folder).mutate();
            }

            // add folder color
            if(mUseDefaultFolderColor == false && folder!=null) {
                drawable.setColor(folder.getColor());
            } else { //use default color
                drawable.setColor(TaskOverviewHelper.DEF_COLOR_FOLDER);
            }

            holder.tagLayout.setBackgroundDrawable(drawable);
            holder.folderTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does not refresh the list by itself, so the new position shows on the next bind, such as the
     * one that setCheckedId triggers.
     */
    public void setCheckedPosition(int position) {
        mCheckedPosition = position;
    }

    public void setCheckedId(long checkedId) {
        mCheckedId = checkedId;

        notifyDataSetChanged();
    }
}
