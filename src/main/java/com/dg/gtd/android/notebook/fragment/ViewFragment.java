/*
 * Shows and edits one notebook page in the detail pane beside the page list. showItem loads a page
 * by id from the activity's note DAO, and bindView fills the title, the note rendered as HTML in a
 * WebView, and the folder name; initNewNote does the same for a blank page in the activity's
 * current folder. Edits to the title, the folder or the note (the note through
 * RichTextEditorActivity and onActivityResult) set mChanged. The save menu item writes through
 * NotebookManager.updateInsert only when mChanged is set and the title is not blank. Save and
 * discard both clear the list's checked row and hide the pane, and the delete, save and discard
 * menu items are shown or hidden along with it.
 */
package com.dg.gtd.android.notebook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dg.android.common.Logger;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.NotebookActivity;
import com.dg.gtd.android.notebook.NotebookManager;
import com.dg.gtd.android.notebook.NotebookPageAdapter;
import com.dg.gtd.android.notebook.RichTextEditorActivity;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.NotebookPage.Column;

import java.util.ArrayList;
import java.util.List;

public class ViewFragment extends Fragment {

    static final String TAG = "ViewFragment";

    /**
     * Editable title field, looked up in prepareView, so it stays null until bindView first runs.
     */
    private EditText mTitle;
    /**
     * Menu items captured in onPrepareOptionsMenu; they are null before that, which showItem
     * checks for.
     */
    private MenuItem menuDelete; 
    private MenuItem menuSave; 
    private MenuItem menuDiscard; 
    
    private NotebookActivity mActivity;

    /**
     * Folder DAO kept from onActivityCreated until onDestroy and used by folderLookup.
     */
    private FolderDAOImpl mFolderDao;

    private NotebookPage mNotebookPage;
    
    private WebView mNote;

    /**
     * Set by any edit and cleared after save or discard; it decides whether save writes to the
     * database.
     */
    private boolean mChanged;

    private TextWatcher inputTextWatcher = new TextWatcher() {

        public void afterTextChanged(final Editable s) {}
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        // Every keystroke in the title marks the page changed.
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            Logger.d(TAG, "onTextChanged");
            changed();
        }
    };

    private OnClickListener onFolderPress = new OnClickListener() {

        // Loads all folders with a short-lived DAO, puts a "none" entry at position 0 and marks
        // the page's current folder id. Dialog positions therefore index the same entities list,
        // so a chosen position maps straight to that folder's id.
        public void onClick(final View view) {
            final FolderDAOImpl d = new FolderDAOImpl(getActivity());
            final List<Folder> entities = d.findAll();
            d.destroy();
            Folder none = new Folder();
            none.setTitle(getString(R.string.none_explicit));
            entities.add(0, none);
            List<Long> marked = new ArrayList<Long>();
            marked.add(mNotebookPage.getFolderId());
            ModelAdapter<Folder> adapter = new ModelAdapter<Folder>(getActivity(), marked, entities);
            
	        new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.folders)
	            .setIcon(R.drawable.office_folders)
	            .setCancelable(true)
	            .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            })
	            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
    					// setFolder reports whether the folder actually changed; only then is the
    					// label refreshed and the page marked changed.
    					boolean retVal = NotebookManager.setFolder(mNotebookPage, entities.get(which).getId());
                        if (retVal) {folderLookup(); changed();}
                    }
                })
	            .create().show();
        }

    };

    private OnClickListener onNotePress = new OnClickListener() {

        // The typed title is stored in the page before leaving, because onActivityResult calls
        // bindView, which refills the title field from the page. The note goes out as VALUE_KEY,
        // and the result returns under request code 0.
        public void onClick(final View view) {
            if (NotebookManager.setTitle(mNotebookPage, mTitle.getText().toString())) {changed();}
        	Intent i = new Intent(getActivity(), RichTextEditorActivity.class);
			i.putExtra("TITLE_KEY", getString(R.string.hint_note));
			i.putExtra("VALUE_KEY", mNotebookPage.getNote());
			i.putExtra("IS_TABLET", true);
			startActivityForResult(i, 0);
        }

    };

    @Override
	public void onAttach(Context activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        mActivity = (NotebookActivity) getActivity();
        // The page starts out empty, so it is never null.
        mNotebookPage = new NotebookPage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in onPrepareOptionsMenu and onOptionsItemSelected for save,
        // discard and delete.
        setHasOptionsMenu(true);
        Logger.d(TAG, "onCreate");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.notebook_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated");
        // The pane starts hidden until showItem or initNewNote makes it visible.
        view.setVisibility(View.INVISIBLE);
        super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        mFolderDao = new FolderDAOImpl(getActivity());
    	
        // Reads the list fragment's adapter, so that fragment must already have set it. If the
        // cursor has rows, the first is checked and shown; otherwise an empty page is bound and
        // the pane stays hidden.
        NotebookPageAdapter adapter = (NotebookPageAdapter) ((PageListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notebook_pages)).getListAdapter();
    	Cursor cursor = adapter.getCursor();
    	if (cursor != null && cursor.moveToFirst()) {
    		adapter.setCheckedId(cursor.getLong(cursor.getColumnIndex(Column.ID.value())));
    		showItem(cursor.getLong(cursor.getColumnIndex(Column.ID.value())));
    	} else {
        	bindView();
    	}
        setListeners();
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
	}
	
	@Override
	public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Releases the DAO opened in onActivityCreated.
        mFolderDao.destroy();
		super.onDestroy();
    }
	
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// Captures the menu items for later toggling. All three are made visible each time the
    	// menu is prepared, and hideView and initNewNote adjust them afterwards.
    	menuDelete = menu.findItem(R.id.btn_delete);
    	menuDiscard = menu.findItem(R.id.btn_cancel);
    	menuSave = menu.findItem(R.id.btn_save);
    	if (mNotebookPage != null) {
    		menuDelete.setVisible(true);
    		menuDiscard.setVisible(true);
    		menuSave.setVisible(true);
    	}
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_save) {
        		// Typed title text reaches the page only here or when the note editor opens; the
        		// |= keeps any earlier change flag.
        		mChanged |= NotebookManager.setTitle(mNotebookPage, mTitle.getText().toString());
        		
        		if (mChanged) {
					// A blank or whitespace-only title stops the save: a dialog explains why,
					// while mChanged stays true and the pane stays open. For example, a title of
					// three spaces trims to length 0.
					if (mNotebookPage.getTitle().trim().length() == 0) {
				        new AlertDialog.Builder(mActivity)
				            .setTitle(R.string.msg_validation)
				            .setMessage(R.string.msg_empty_title)
				            .setIcon(R.drawable.ic_warning)
				            .setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
				            .create().show(); 
						return true;
					}
        			// Inserts or updates the page through NotebookManager, then refreshes the
        			// activity's counters.
        			NotebookManager.updateInsert(mActivity, mActivity.getNoteDao(), mNotebookPage);            		 
                    mActivity.updateCounters();
        		}
    			// These steps run even when nothing changed: the title returns to its read-only
    			// display, the list's checked row is cleared and the pane is hidden.
    			getView().findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
    			getView().findViewById(androidx.loader.R.id.title).setVisibility(View.GONE);
        		final PageListFragment pageFragment = (PageListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notebook_pages);
                ((NotebookPageAdapter) pageFragment.getListAdapter()).setCheckedId(-1);
                ((NotebookPageAdapter) pageFragment.getListAdapter()).notifyDataSetChanged();
                hideView();
         		
        		mChanged = false;
        		return true;                  
	    } else if (item.getItemId() == R.id.btn_cancel) {
         		// Discard writes nothing. The page object may still hold title or folder edits,
         		// but the next showItem or initNewNote replaces it.
         		final PageListFragment frag = (PageListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notebook_pages);
	        	((NotebookPageAdapter) frag.getListAdapter()).setCheckedId(-1);
	        	((NotebookPageAdapter) frag.getListAdapter()).notifyDataSetChanged();
	    		hideView();
	    		
	    		mChanged = false;
		        return true;
	    }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Runs on every bindView, so the fields always refer to the current view.
	 */
	private void prepareView() {
        Logger.d(TAG, "prepareView");
        mTitle = (EditText) getView().findViewById(androidx.loader.R.id.title);
        GuiHelper.setCapitalWords(mActivity, mTitle, "notebook");
        mTitle.setHint(Html.fromHtml("<i>" + getString(R.string.hint_generic_title) + "</i>"));
        mNote = (WebView) getView().findViewById(R.id.note);
    }

	/**
	 * Fills every field from mNotebookPage: the read-only title, the editable title, the cursor at
	 * the title's end, the note and the folder name. For example, the title "Ideas" puts the
	 * selection at 5.
	 */
	private void bindView() {
        Logger.d(TAG, "bindView");
		prepareView();
        ((TextView) getView().findViewById(R.id.title_ro)).setText(mNotebookPage.getTitle());
        setTitle();
        mTitle.setSelection(mNotebookPage.getTitle().length());
        // The note is converted by formatBreak and loaded as text/html with no base URL.
        mNote.loadDataWithBaseURL(null, RichTextEditorActivity.formatBreak(getActivity(), mNotebookPage.getNote(), true), "text/html", "utf-8", "about:blank");
        // With the dark theme, the WebView gets a black background.
        if (GuiHelper.getThemeMd(getActivity()) == R.style.DGThemeDark_NoActionBar) {
        	mNote.setBackgroundColor(Color.parseColor("#000000"));
        }
        folderLookup();
    }

	/**
	 * Shows the stored page with this id and makes the read-only title row and the pane visible;
	 * the editable title stays hidden until the title row is tapped.
	 */
	public void showItem(final long id) {
        Logger.d(TAG, "showItem");
        // findById can return null. Then the earlier page is kept and nothing is rebound.
        final NotebookPage page = mActivity.getNoteDao().findById(id);
		if (page != null) {
			mNotebookPage = page;
			// menu items exist only once the options menu has been prepared
			if (menuDiscard!=null) {
	    		menuDelete.setVisible(true);
	    		menuDiscard.setVisible(true);
	    		menuSave.setVisible(true);
			}
			bindView();
	        getView().findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
	        getView().findViewById(androidx.loader.R.id.title).setVisibility(View.GONE);
	        getView().refreshDrawableState();
	        getView().setVisibility(View.VISIBLE);
		}
    }

    /**
     * Shows the folder name, or the "none" string when the folder id is not above 0 or no folder
     * is found; for example, id 0 skips the lookup entirely.
     */
    private void folderLookup() {
        Folder f = null;
    	long fid = mNotebookPage.getFolderId();
		if (fid > 0) {
			f = mFolderDao.findById(fid);
		}
		if (f != null) {
            ((TextView) getView().findViewById(R.id.list)).setText(f.getTitle());
		} else {
			((TextView) getView().findViewById(R.id.list)).setText(getString(R.string.none));
		}
   }

	protected void changed() {
    	mChanged = true;
    }

    /**
     * Starts a blank page in the activity's current folder, with delete hidden for this unsaved
     * page. It uses the menu items captured in onPrepareOptionsMenu.
     */
    public void initNewNote() {
		menuDelete.setVisible(false);
		menuDiscard.setVisible(true);
		menuSave.setVisible(true);
		
		mNotebookPage = new NotebookPage();
		mNotebookPage.setFolderId(mActivity.getFolderId());
		bindView();
        getView().setVisibility(View.VISIBLE);
	}

	private void setListeners() {
		getView().findViewById(R.id.sel_folder).setOnClickListener(onFolderPress);
		getView().findViewById(R.id.btn_note).setOnClickListener(onNotePress);
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is used. setNote reports whether the text differs, and only then is
        // the page marked changed and rebound to show the new note.
        if (resultCode == Activity.RESULT_OK && mNotebookPage != null) {
			final String value = data.getStringExtra("VALUE_KEY");
			final boolean newValue = NotebookManager.setNote(mNotebookPage, value);
            if (newValue) {changed(); bindView();}
        }
    }

	public void clickHandler(MenuItem item) {
        if (item.getItemId() == R.id.btn_add_page) {
    			initNewNote();
        }
    }

    public void clickHandler(View view) {
        // Tapping the title row swaps the read-only title for the edit field, moves the cursor to
        // the end and calls setFocusWithKb on the tapped view.
        if (view.getId() == R.id.sel_title) {
        		getView().findViewById(R.id.title_layout).setVisibility(View.GONE);
        		getView().findViewById(androidx.loader.R.id.title).setVisibility(View.VISIBLE);
		        mTitle.setSelection(mNotebookPage.getTitle().length());
		        GuiHelper.setFocusWithKb(view.getContext(), view);
        }
    }

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean changed) {
		this.mChanged = changed;
	}

    private void setTitle() {
    	// Detaching the watcher while the field is filled keeps loading a page from counting as an
    	// edit.
    	mTitle.removeTextChangedListener(inputTextWatcher);
    	mTitle.setText(mNotebookPage.getTitle());
        mTitle.addTextChangedListener(inputTextWatcher);
    }
    
    /**
     * Hides the pane and all three menu items; used after save, after discard and after a delete
     * from the list.
     */
    public void hideView() {
    	menuDelete.setVisible(false);
		menuSave.setVisible(false);
		menuDiscard.setVisible(false);
		getView().setVisibility(View.INVISIBLE); 		
    }

}
