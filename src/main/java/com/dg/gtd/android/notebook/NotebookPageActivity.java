/*
 * Lists notebook pages from a database cursor and lets the user open, share, delete or pin a page
 * as a home-screen shortcut. The list shows either a main-screen selection (all, recently created
 * or recently modified pages) or the pages of one folder. Every query goes through setListAdapter,
 * which reads the stored sort order and the current text filter, builds a fresh
 * NotebookPageAdapter and closes the previous cursor. Sort menu choices save a new order to
 * preferences and then rebuild the adapter, and the filter box rebuilds it as the text changes.
 * The cursor is requeried on resume and after a delete, and it is closed together with the DAO on
 * destroy.
 */
package com.dg.gtd.android.notebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.command.ShareNote;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.md.AbstractListActivity;

import java.util.ArrayList;
import java.util.List;

public class NotebookPageActivity extends AbstractListActivity {
    private static final String TAG = NotebookPageActivity.class.getSimpleName();

    /**
     * Intent extra keys. BACK_REF_MAIN selects the main-screen queries in setListAdapter, and any
     * other launch is treated as a folder view whose id comes from the Folder id extra.
     */
    public static final String BACK_REF_MAIN = "BACK_REF_MAIN";
    public static final String BACK_REF_FOLDER = "BACK_REF_FOLDER";
    public static final String BACK_REF_VALUE = "BACK_REF_VALUE";

    /**
     * Created in onCreate before the first query and released in onDestroy after the adapter's
     * cursor is closed.
     */
    private NotebookDAOImpl mNoteDao;

    /**
     * Current text filter passed to every DAO query, where null means no filter. setFilter only
     * stores values longer than one character.
     */
    private String mFilter;
    private EditText mEditText;
    private ViewGroup mFilterLayout;
    /**
     * Folder id forwarded to the add-page screen. It stays 0 unless the launching intent set
     * BACK_REF_FOLDER to true.
     */
    private long mFolderId;

    /**
     * The DAO must exist before setListAdapter runs its first query, and prepareView must look up
     * the filter views before setListeners attaches handlers to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notebook_pages);

        final Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Notebook pages");

        }

        if(getIntent().getBooleanExtra(BACK_REF_FOLDER, false)) {
            mFolderId = getIntent().getLongExtra(Folder.Column.ID.value(), 0);
        }

        mNoteDao = new NotebookDAOImpl(this);

        setListAdapter();

        prepareView();
        setListeners();
    }

    /**
     * Requerying the existing cursor shows pages that were added or edited in NotebookViewActivity
     * while this screen was paused.
     */
    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        //refresh content
        ((NotebookPageAdapter)getListAdapter()).getCursor().requery();
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * The cursor is closed first, while the DAO it came from is still open, and the DAO is
     * released after that.
     */
    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        //close cursor
        ((NotebookPageAdapter)getListAdapter()).getCursor().close();
        mNoteDao.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_notebook, menu);
        return true;
    }

    /**
     * Every branch falls through to return true, so each item id, including unknown ones, is
     * reported as handled. Each sort choice commits its order string under the same preference key
     * and then rebuilds the adapter, which reads that key back and passes it to the DAO; for
     * example, picking name descending stores "title DESC" for the next query.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.btn_add_page:
                Intent it = new Intent(this, NotebookViewActivity.class);
                it.putExtra(BACK_REF_FOLDER, mFolderId);
                this.startActivity(it);
                break;

            case R.id.menu_filter:
                // Shows the filter bar and focuses its field with the soft keyboard. The bar is
                // hidden again by Enter or by the close button.
                mFilterLayout.setVisibility(View.VISIBLE);
                mEditText.requestFocus();
                GuiHelper.setFocusWithKb(this, mEditText);
                break;

            case R.id.sort_time_ascending: {
                SharedPreferences prefs = ApplUtility.getPreferences(this);
                Editor editor = prefs.edit();
                String sortBy = getString(R.string.key_pref_notebook_sortby);
                editor.putString(sortBy, "modified ASC");
                editor.commit();
                setListAdapter();
                break;
            }

            case R.id.sort_time_descending: {
                SharedPreferences prefs = ApplUtility.getPreferences(this);
                Editor editor = prefs.edit();
                String sortBy = getString(R.string.key_pref_notebook_sortby);
                editor.putString(sortBy, "modified DESC");
                editor.commit();
                setListAdapter();
                break;
            }

            case R.id.sort_name_ascending: {
                SharedPreferences prefs = ApplUtility.getPreferences(this);
                Editor editor = prefs.edit();
                String sortBy = getString(R.string.key_pref_notebook_sortby);
                editor.putString(sortBy, "title ASC");
                editor.commit();
                setListAdapter();
                break;
            }

            case R.id.sort_name_descending: {
                SharedPreferences prefs = ApplUtility.getPreferences(this);
                Editor editor = prefs.edit();
                String sortBy = getString(R.string.key_pref_notebook_sortby);
                editor.putString(sortBy, "title DESC");
                editor.commit();
                setListAdapter();
                break;
            }

            case R.id.menu_prefs:{
                startActivityForResult(new Intent(this, SettingsActivityCompat.class), 0);
            }
            break;

        }
        return true;
    }

    /**
     * On the main path the CREATED extra takes precedence over MODIFIED, and with neither set all
     * pages are listed; otherwise the folder id extra is used, defaulting to 0. The new adapter is
     * installed before the old cursor is closed, so the list is never bound to a closed cursor. On
     * the first call there is no previous adapter, so nothing is closed.
     */
    private void setListAdapter() {
        String sortBy = ApplUtility.getPreferences(this).getString(
                getString(R.string.key_pref_notebook_sortby),
                getString(R.string.def_pref_notebook_sortby));

        Cursor cursor= null;
        if (getIntent().getBooleanExtra(BACK_REF_MAIN, false)) {

            if (getIntent().getBooleanExtra(NotebookPage.Column.CREATED.name(), false)) {
                cursor = mNoteDao.findRecentlyCreatedCursor(mFilter, sortBy);
            } else if (getIntent().getBooleanExtra(NotebookPage.Column.MODIFIED.name(), false)) {
                cursor = mNoteDao.findRecentlyModifiedCursor(mFilter, sortBy);
            } else {
                cursor = mNoteDao.findAllCursor(mFilter, sortBy);
            }

        } else { //BACK_REF_FOLDER
            long folderId = getIntent().getLongExtra(Folder.Column.ID.value(), 0);
            cursor = mNoteDao.findByFolderCursor(folderId, mFilter, sortBy);
        }
        NotebookPageAdapter previous = (NotebookPageAdapter)getListAdapter();
        setListAdapter(new NotebookPageAdapter(this, cursor, true));
        if (previous != null && previous.getCursor() != null) previous.getCursor().close();
    }

    /**
     * Keeps the filter field and its container in fields, which setListeners, hideFilter and the
     * filter menu item all use.
     */
    private void prepareView() {
        mEditText = (EditText)findViewById(R.id.filter);
        mFilterLayout = (ViewGroup)findViewById(R.id.filterLayout);

        registerForContextMenu(getListView());
    }

    private void setListeners() {
        mEditText.setOnKeyListener(onKeyPress);
        mEditText.addTextChangedListener(inputTextWatcher);
        findViewById(R.id.btn_closeFilter).setOnClickListener(onCloseFilterPress);
    }

    /**
     * Only filters of two or more characters are applied, and a shorter or null filter clears an
     * active filter once and otherwise does nothing. For example, typing "a" leaves the list
     * unchanged, "ab" queries with "ab", and deleting back to "a" reruns the query with no filter.
     */
    private void setFilter(String filter) {
        if(filter != null && filter.length() > 1) {
            mFilter = filter;
            setListAdapter();
        } else if (mFilter != null && mFilter.length() > 1) {
            mFilter = null;
            setListAdapter();
        }
    }

    /**
     * Hides the keyboard and the bar but keeps mFilter, so the list stays filtered after Enter is
     * pressed.
     */
    private void hideFilter(View view) {
        GuiHelper.hideKb(view.getContext(), view);
        mFilterLayout.setVisibility(View.GONE);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // CursorAdapter.getItem moves the adapter's cursor to the clicked position and returns
        // that same cursor, so the id is read from the clicked row.
        Cursor cursor = (Cursor)getListAdapter().getItem(position);

        long noteId = cursor.getLong(cursor.getColumnIndex(NotebookPage.Column.ID.value()));
        Intent it = new Intent(this, NotebookViewActivity.class);
        // The id is sent under the column's enum name, while the cursor column is looked up by its
        // value string.
        it.putExtra(NotebookPage.Column.ID.name(), noteId);
        this.startActivity(it);
    }

    /**
     * Builds a dialog listing the createContextMenu labels in order, and the clicked index is
     * passed together with the row position to onContextItemSelected. Returning true consumes the
     * long click so it is not handled further.
     */
    @Override
    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
        StringAdapter adapter = new StringAdapter(this, android.R.layout.simple_list_item_1);

        for (int option : createContextMenu()) {
            adapter.add(getString(option));
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.wheel)
                .setTitle(R.string.menu_operations)
                .setCancelable(true)
                .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        onContextItemSelected(position, item);
                    }
                })
                .create()
                .show();
        return true;
    }

    /**
     * The order here fixes the index mapping: dialog index 0 is share, 1 is shortcut and 2 is
     * delete. Both the dialog and onContextItemSelected rebuild this list, so they stay in step.
     */
    private List<Integer> createContextMenu() {
        List<Integer> res = new ArrayList<Integer>(3);
        res.add(R.string.menu_share);
        res.add(R.string.create_shortcut);
        res.add(R.string.menu_delete);
        return res;
    }

    /**
     * item is the dialog index, translated back to a string resource id; for example, item 2 gives
     * menu_delete.
     */
    public void onContextItemSelected(int position, int item) {
        int selectedMenuItem = createContextMenu().get(item);
        // This cursor is shared with the adapter. The delete confirmation reads the id from it
        // when delete is chosen.
        final Cursor cursor = (Cursor)getListAdapter().getItem(position);

        switch (selectedMenuItem) {
            case R.string.create_shortcut: {
                Intent whichActivity = new Intent(this, NotebookViewActivity.class);
                // The shortcut opens the page by id and carries WIDGET_CLICK set to true.
                // CLEAR_TOP closes any activities above an existing NotebookViewActivity in the
                // task.
                whichActivity.setAction(Intent.ACTION_MAIN);
                whichActivity.putExtra(NotebookPage.Column.ID.name(),
                        cursor.getLong(cursor.getColumnIndex(NotebookPage.Column.ID.value())));
                whichActivity.putExtra("WIDGET_CLICK", true);
                whichActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                IntentUtility.createShortcut(this, R.drawable.shortcut_note_icon, whichActivity,
                        cursor.getString(cursor.getColumnIndex(NotebookPage.Column.TITLE.value())));
                break;
            }

            case R.string.menu_delete: {
                // The id is copied into a final local before the dialog is shown, so the OK
                // handler deletes this page even if the shared cursor has moved by the time OK is
                // pressed.
                final long noteId = cursor.getLong(cursor.getColumnIndex(NotebookPage.Column.ID.value()));
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_warning)
                        .setTitle(getString(R.string.msg_delete_note_title))
                        .setMessage(getString(R.string.msg_delete_note))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete is made by id only, on an otherwise empty page
                                // object. The requery that follows removes the row from the
                                // visible list.
                                NotebookPage note = new NotebookPage();
                                note.setId(noteId);
                                mNoteDao.delete(note);

                                //refresh noteList
                                ((NotebookPageAdapter)getListAdapter()).getCursor().requery();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

                break;
            }

            case R.string.menu_share: {
                // Share loads the full page through the DAO by its id and hands it to ShareNote.
                long noteId = cursor.getLong(cursor.getColumnIndex(NotebookPage.Column.ID.value()));
                NotebookPage note = mNoteDao.findById(noteId);
                new ShareNote(NotebookPageActivity.this, note).execute();

                break;
            }
        }
    }

    /**
     * Acts on key release only. Enter hides the filter bar and consumes the key, while any other
     * key reapplies the field's text and returns false so the event is not consumed.
     */
    private View.OnKeyListener onKeyPress = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) { //hide soft keyboard
                    hideFilter(v);
                    return true;
                } else {
                    setFilter(mEditText.getText().toString());
                }
            }
            return false;
        }
    };

    /**
     * Applies the filter on every text change, including changes made without a key event.
     * onKeyPress also calls setFilter with the same text.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            //do nothing
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filter = s.toString();
            setFilter(filter);
        }
    };

    /**
     * setFilter(null) runs before the text is cleared. Clearing the text fires onTextChanged with
     * an empty string, and because mFilter is already null that call queries nothing.
     */
    private View.OnClickListener onCloseFilterPress = new View.OnClickListener() {
        public void onClick(View v) {
            setFilter(null);
            mEditText.setText("");
            hideFilter(v);
        }
    };
}
