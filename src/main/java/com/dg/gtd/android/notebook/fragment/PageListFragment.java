/*
 * Shows the notebook pages as a single-choice list backed by a database cursor and drives the
 * detail pane found under the notebook_view id. The list adapter is built in onActivityCreated
 * from the activity's note DAO. The fragment keeps that cursor so it can close it when the view is
 * destroyed or when setListAdapter(Cursor) replaces it. A tap goes through SelectListItem, while
 * selectListItem and showDetails mark the row's id as checked in the adapter and ask ViewFragment
 * to show that page. A long press opens a dialog of share, shortcut and delete actions, and the
 * chosen item's position in the label list decides which branch onContextItemSelected takes.
 */
package com.dg.gtd.android.notebook.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.cloud.dropbox.R;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.notebook.NotebookActivity;
import com.dg.gtd.android.notebook.NotebookPageAdapter;
import com.dg.gtd.android.notebook.NotebookViewActivity;
import com.dg.gtd.android.notebook.command.ShareNote;
import com.dg.gtd.android.notebook.fragment.command.SelectListItem;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.NotebookPage.Column;

import java.util.ArrayList;
import java.util.List;

public class PageListFragment extends ListFragment {

	/**
	 * Host activity, cast on attach, so the cast fails if the fragment is hosted elsewhere; it
	 * supplies the note DAO and the counters.
	 */
	private NotebookActivity mActivity;

	/**
	 * Cursor currently feeding the adapter; this fragment closes it in onDestroyView or when a
	 * different cursor replaces it.
	 */
	private Cursor mCursor;
	
	/**
	 * Index of the selected row, or -1 when no row is selected, as after the add-page button.
	 */
	private int mCurrentSelectedItemIndex = -1;

    static final String TAG = "PageListFragment";

    private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

        // Fills the dialog with the labels from createContextMenu in order, so the dialog's item
        // index equals the list index that onContextItemSelected looks up; the pressed row's
        // position is captured for that call.
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final StringAdapter adapter = new StringAdapter(getActivity(), android.R.layout.simple_list_item_1);
            for (int label : createContextMenu()) {
                adapter.add(getString(label));
            }
            
            new AlertDialog.Builder(getActivity())
                .setIcon(com.dg.gtd.android.lite.R.drawable.wheel)
                .setTitle(com.dg.gtd.android.lite.R.string.menu_operations)
                .setCancelable(true)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onContextItemSelected(position, which);    
                    }
                })
                .create().show(); 
            // Returning true consumes the long press, so it is not also delivered as a normal item
            // click.
            return true;
        }
    };

    @Override
	public void onAttach(Context activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        mActivity = (NotebookActivity) getActivity();
        mActivity.setUseFrag(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View view = inflater.inflate(com.dg.gtd.android.lite.R.layout.notebook_pages, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	registerForContextMenu(getListView());
    	// Single choice mode lets only one row show as selected at a time.
    	getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemLongClickListener(onItemLongClickListener);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        setListAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
        Logger.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
        Logger.d(TAG, "onPause");
	}

	@Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(TAG, "onDestroyView");
        // Nulling the field after closing keeps setListAdapter(Cursor) from closing the same
        // cursor a second time.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        Logger.d(TAG, "onDestroy");
    }
	
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads every page through findAllCursor. Unlike the public overload, it neither closes an
	 * earlier cursor nor selects a row, because ViewFragment's onActivityCreated reads this
	 * adapter and checks the first row itself.
	 */
	private void setListAdapter() {
    	final Cursor cursor = mActivity.getNoteDao().findAllCursor();
    	setListAdapter(new NotebookPageAdapter(getActivity(), cursor, true));    
    	mCursor = cursor;
    }    

    /**
     * Swaps in a new cursor and closes the old one only when it is a different object, so passing
     * the current cursor again leaves it open. If the cursor is null or has no rows, the detail
     * pane is hidden; otherwise row 0 is selected and shown. For example, a cursor with 3 rows
     * selects and displays its first page.
     */
    public void setListAdapter(final Cursor cursor) {
    	setListAdapter(new NotebookPageAdapter(getActivity(), cursor, true)); 
    	if (mCursor != null && mCursor != cursor) {
    		mCursor.close();
    	}
    	mCursor = cursor;
    	if (cursor==null || !cursor.moveToFirst()) {
    		getFragmentManager().findFragmentById(com.dg.gtd.android.lite.R.id.notebook_view).getView().setVisibility(View.INVISIBLE);
    	} else {
    		selectListItem(0);
    	}
    } 

	@Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		new SelectListItem(this, 
				           (ViewFragment) getParentFragmentManager().findFragmentById(com.dg.gtd.android.lite.R.id.notebook_view), 
				           position).execute();
    }

	/**
	 * The cast relies on the adapter returning its cursor moved to the given row, which
	 * showDetails then reads.
	 */
	public void selectListItem(int index) {
		mCurrentSelectedItemIndex = index; 
		showDetails((Cursor) getListAdapter().getItem(index));
	}

	/**
	 * Only the add-page button is handled here. The selection is cleared to -1 and the list
	 * redrawn, so no row looks checked while ViewFragment handles the same button by starting a
	 * blank page.
	 */
	public void clickHandler(MenuItem item) {
        if (item.getItemId() == com.dg.gtd.android.lite.R.id.btn_add_page) {
    			mCurrentSelectedItemIndex = -1;
    			((NotebookPageAdapter) getListAdapter()).setCheckedId(mCurrentSelectedItemIndex);                    
				((NotebookPageAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Passes the page id, not the list position, both to the adapter's checked state and to
     * ViewFragment, which loads the page by that id.
     */
    private void showDetails(final Cursor cursor) {
    	long index = cursor.getLong(cursor.getColumnIndex(Column.ID.value()));
		((NotebookPageAdapter)getListAdapter()).setCheckedId(index);
		((ViewFragment) getParentFragmentManager().findFragmentById(com.dg.gtd.android.lite.R.id.notebook_view)).showItem(index);
    }

    /**
     * Labels are string resource ids, and their order fixes the dialog positions: share at 0,
     * shortcut at 1, delete at 2. Reordering them changes the dialog and the dispatch together.
     */
    private List<Integer> createContextMenu() {
        List<Integer> labels = new ArrayList<Integer>();

        labels.add(com.dg.gtd.android.lite.R.string.menu_share);
        labels.add(com.dg.gtd.android.lite.R.string.create_shortcut);
        labels.add(com.dg.gtd.android.lite.R.string.menu_delete);
        return labels;
    }

    /**
     * position is the long-pressed row and index is the chosen dialog item; for example, index 2
     * maps to the delete label, which opens a confirmation dialog.
     */
    public void onContextItemSelected(final int position, final int index) {
    	int label = createContextMenu().get(index);
    	// The page id is read now, so the delete dialog uses this row whatever the cursor does
    	// before OK is pressed.
    	final Cursor cursor = (Cursor) getListAdapter().getItem(position);
    	final long pageId = cursor.getLong(cursor.getColumnIndex(Column.ID.value()));
    	
    	if (label == com.dg.gtd.android.lite.R.string.menu_share) {
    		// The full page is fetched by id so ShareNote receives a NotebookPage carrying both
    		// title and note.
    		final NotebookPage n = mActivity.getNoteDao().findById(cursor.getLong(cursor.getColumnIndex(Column.ID.value())));
            new ShareNote(getActivity(), n).execute();
    	} else if (label == com.dg.gtd.android.lite.R.string.menu_delete) {
	        new AlertDialog.Builder(mActivity)
	            .setIcon(com.dg.gtd.android.lite.R.drawable.ic_warning)
	            .setTitle(getString(com.dg.gtd.android.lite.R.string.msg_delete_note_title))
	            .setMessage(getString(com.dg.gtd.android.lite.R.string.msg_delete_note))
	            .setPositiveButton(getString(com.dg.gtd.android.lite.R.string.btn_ok), new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int whichButton) {
				    	// A bare page holding only the captured id is handed to delete.
				    	NotebookPage n = new NotebookPage();
				    	n.setId(pageId);
				    	mActivity.getNoteDao().delete(n);					    	
			    		((NotebookPageAdapter) getListAdapter()).getCursor().requery();
			    		((ViewFragment) getFragmentManager().findFragmentById(com.dg.gtd.android.lite.R.id.notebook_view)).hideView();
	                    // After the delete, the list cursor is re-queried so the row disappears,
	                    // and the detail pane is hidden before the counters are refreshed.
	                    dialog.dismiss();
	                    
	                    mActivity.updateCounters();
	                }
	            })
	            .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int whichButton) {
	                    dialog.dismiss();
	                }
	            })
	            .create().show(); 
        } else if (label == com.dg.gtd.android.lite.R.string.create_shortcut) {
        	// Builds a launcher shortcut that opens NotebookViewActivity on this page. The id goes
        	// under the column's enum name and the WIDGET_CLICK extra is set true. CLEAR_TOP
        	// clears the activities above an existing instance, and the page title becomes the
        	// shortcut's label.
        	Intent intent = new Intent(mActivity, NotebookViewActivity.class);
        	intent.setAction(Intent.ACTION_MAIN);
        	intent.putExtra(Column.ID.name(), cursor.getLong(cursor.getColumnIndex(Column.ID.value())));
        	intent.putExtra("WIDGET_CLICK", true);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			IntentUtility.createShortcut(mActivity, com.dg.gtd.android.lite.R.drawable.shortcut_note_icon, intent, cursor.getString(cursor.getColumnIndex(Column.TITLE.value())));
    	}
    }
    
}
