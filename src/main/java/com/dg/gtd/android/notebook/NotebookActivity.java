/*
 * Drives the notebook navigation screen: a two-page ViewPager shows a main page of fixed note
 * lists (all, recently added, recently modified) and a page of folders, each row with a note
 * counter read from the DAO. Picking a list either starts NotebookPageActivity with extras naming
 * the list or, when mUseFrag is set, builds a cursor from the selection, the filter text and the
 * saved sort order and passes it to the page-list and view fragments through ChangeCursor.
 * mSelectedList, mFolderId and mFilter are the state changeCursor reads, so handlers set them
 * before calling it. The DAOs are created before the pager gets its adapter and are destroyed in
 * onDestroy.
 */
package com.dg.gtd.android.notebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.helper.GroupItemIF;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.fragment.PageListFragment;
import com.dg.gtd.android.notebook.fragment.ViewFragment;
import com.dg.gtd.android.notebook.fragment.command.AddPage;
import com.dg.gtd.android.notebook.fragment.command.ChangeCursor;
import com.dg.gtd.android.prefs.SettingsActivityCompat;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.view.ListGroupItem;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotebookActivity extends AbstractFragmentActivity implements GroupItemIF {
	private static final String TAG = "NotebookActivity";
	
	/**
	 * Returned by getCount; updateCounters handles only MAIN_VIEW and FOLDERS_VIEW and throws for
	 * any other position.
	 */
	private static final int PAGER_VIEWS_COUNT	= 2;

	private static final int MAIN_VIEW 			= 0;
	private final static int FOLDERS_VIEW 		= 1;
	/**
	 * Pages that get a folder row group in instantiateItem; it is searched with
	 * Arrays.binarySearch, so it must stay sorted ascending.
	 */
	private static final int[] VIEW_GROUP_IDS 	= { FOLDERS_VIEW };
	
	private ViewPager 				mViewPager;
	private NotebookPagerAdapter 	mPagerAdapter;
			
	private NotebookDAOImpl			mNoteDao;
	private FolderDAOImpl			mFolderDao;	
	
	/**
	 * Folder rows per pager position, filled by buildListGroup when that page is instantiated;
	 * updateCounters walks the FOLDERS_VIEW entry.
	 */
	private Map<Integer, List<ListGroupItem>> 	mGroupList = new HashMap<>();
	private long								mFolderId;  //if == 0 then no folder
	/**
	 * View id of the chosen fixed list; a positive value picks a fixed-list query in changeCursor,
	 * 0 makes it query by mFolderId.
	 */
	private int									mSelectedList;
	/**
	 * Set once the pager has instantiated a page, so onResume only refreshes counters after their
	 * views exist.
	 */
	private boolean								onCreateComplete = false;
	private int									mCurrentPage = 0;
	/**
	 * Either null or text longer than two characters, as kept by setFilter.
	 */
	private String								mFilter;	
	/**
	 * False unless setUseFrag is called; chooses between driving the fragments and starting
	 * NotebookPageActivity.
	 */
	private boolean								mUseFrag = false;
		
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notebook_main);		
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setTitle(R.string.notebook);
		mNoteDao   = new NotebookDAOImpl(this);
		mFolderDao = new FolderDAOImpl(this);		
		prepareView();		
		// Registered with this activity as lifecycle owner, so it is removed automatically when
		// the activity is destroyed.
		this.getOnBackPressedDispatcher().addCallback(this, callback);		
		GuiHelper.slideToViewMore(this, getString(R.string.key_help_slide_to_view_more_notebook_lists));				
	}
		
	@Override protected void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();
		if(onCreateComplete) updateCounters(mCurrentPage);
		// Reattaches the filter listeners and reapplies the text already in the box, so the list
		// matches what the filter field shows.
		if(mUseFrag) {
			setListeners();
			setFilter(((EditText)findViewById(R.id.filter)).getText().toString());
		}
	}	
	
	@Override protected void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();
	}	
	
	@Override protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		mNoteDao.destroy(); mFolderDao.destroy();
		super.onDestroy();
	}	
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_notebook, menu);
		return true;
	}	
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {		
		// Sorting and filtering only act on the fragment cursor, so both items are hidden
		// otherwise.
		if(!mUseFrag) {
			menu.findItem(R.id.btn_sort).setVisible(false);		
			menu.findItem(R.id.menu_filter).setVisible(false);				
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_prefs:
			Intent intent = new Intent(this, SettingsActivityCompat.class);
			// Request code 0; onActivityResult reloads the list adapter's preferences when the
			// result is RESULT_OK.
			startActivityForResult(intent, 0);		
			break;			
		case R.id.menu_filter:
			findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);			
			findViewById(R.id.filter).requestFocus();
			GuiHelper.setFocusWithKb(this, findViewById(R.id.filter));			
			break;			
		case R.id.btn_add_page:
			if(mUseFrag) {
				AddPage cmd = new AddPage(
						(PageListFragment) getSupportFragmentManager().findFragmentById(R.id.notebook_pages),   						
						(ViewFragment)		getSupportFragmentManager().findFragmentById(R.id.notebook_view),   
	    				item);
	    		cmd.execute();	
			} else {
				this.startActivity(new Intent(this, NotebookViewActivity.class));
			}
			break;
		// Each sort item saves an ORDER BY string under the sort preference; commit writes
		// synchronously, so the changeCursor call right after reads the new value.
		case R.id.sort_time_descending:				
			ApplUtility.getPreferences(this)
				.edit()
				.putString(getString(R.string.key_pref_notebook_sortby), "modified DESC")
				.commit();
			changeCursor();
			break;
		case R.id.sort_time_ascending:
			ApplUtility.getPreferences(this)
				.edit()
				.putString(getString(R.string.key_pref_notebook_sortby), "modified ASC")
				.commit();
			changeCursor();
			break;
		case R.id.sort_name_ascending:				
			ApplUtility.getPreferences(this)
				.edit()
				.putString(getString(R.string.key_pref_notebook_sortby), "title ASC")
				.commit();
			changeCursor();
			break;
		case R.id.sort_name_descending:				
			ApplUtility.getPreferences(this)
				.edit()
				.putString(getString(R.string.key_pref_notebook_sortby), "title DESC")
				.commit();
			changeCursor();
			break;			
		default:
			return false;
		}
		return true;
	}		
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only in fragment mode is there a page list whose adapter must reload preferences and
		// redraw.
		if(resultCode == RESULT_OK && mUseFrag) {
			PageListFragment lf = (PageListFragment) getSupportFragmentManager().findFragmentById(R.id.notebook_pages);				
			((NotebookPageAdapter)lf.getListAdapter()).loadPreferences(this);
			((NotebookPageAdapter)lf.getListAdapter()).notifyDataSetChanged();
		}
	}
		
	public long getFolderId() {
		// Negative ids are reported as 0, the no-folder value.
		return(mFolderId < 0 ? 0 : mFolderId);
	}

	public NotebookDAOImpl getNoteDao() {
		return(mNoteDao);
	}	
	
	public void setUseFrag(boolean mUseFrag) {
		this.mUseFrag = mUseFrag;
	}

	private void prepareView() {
		mPagerAdapter = new NotebookPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.pager);             
		mViewPager.setAdapter(mPagerAdapter);
		// Restores the page last saved by onPageSelected, defaulting to MAIN_VIEW; passing false
		// jumps to it without animation.
		mCurrentPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				getString(R.string.key_pref_notebook_nav_view), MAIN_VIEW);			
		mViewPager.setCurrentItem(mCurrentPage, false);
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
	}	
	
	public void updateCounters() {
		updateCounters(mCurrentPage);
	}

	/**
	 * For the main page, sets the total, recently added and recently modified counts, both recent
	 * counts using the recently-modified preference as their range, with the string default parsed
	 * as an integer. For the folder page, sets each row's folder count, using the total for the -1
	 * row. Any other page throws.
	 */
	private void updateCounters(int currentPage) {
		Logger.d(TAG, "updateCounters");
		int counter;
		switch(currentPage) {
		case MAIN_VIEW:			
			counter = mNoteDao.getCounterAll();
			setCounterValue(findViewById(R.id.sel_all).findViewById(R.id.tagLayout), 							counter);
			counter = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					getString(R.string.key_pref_recently_modified), Integer.valueOf(getString(R.string.def_pref_recently_changed)));
			counter = mNoteDao.getCounterRecentlyAdded(counter);
			setCounterValue(findViewById(R.id.sel_recently_added).findViewById(R.id.tagLayout), 				counter);			
			counter = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					getString(R.string.key_pref_recently_modified), Integer.valueOf(getString(R.string.def_pref_recently_changed)));
			counter = mNoteDao.getCounterRecentlyModified(counter);
			setCounterValue(findViewById(R.id.sel_recently_modified).findViewById(R.id.tagLayout), 				counter);			
			break;		
			
		case FOLDERS_VIEW:
			for(ListGroupItem li : mGroupList.get(FOLDERS_VIEW)) {				
				// The add-new row carries no counter.
				if(li.getSelectorViewId() != R.id.addNewList) {
					if(li.getListDbId() == -1)
						counter = mNoteDao.getCounterAll();
					else {
						Logger.d(TAG, "updateCounter "+li.getListDbId());
						counter = mNoteDao.getFolderNoteCounter(li.getListDbId());
					}
					setCounterValue(li.getCounterView(findViewById(R.id.groupOfLists)).findViewById(R.id.tagLayout), counter);
				}
			}
			break;
		default:
			throw new IllegalStateException();
		}	
	}	
	
	/**
	 * onPageSelected saves the position only when it differs from the current page; counters are
	 * refreshed once scrolling settles to idle, for the page then current.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float arg1, int arg2) {
		}
		@Override public void onPageSelected(int position) {
			if(!(position == mCurrentPage)) {
				PreferenceManager.getDefaultSharedPreferences(NotebookActivity.this)
				.edit()
				.putInt(getString(R.string.key_pref_notebook_nav_view), position)
				.commit();
				mCurrentPage = position;
			}
		}
		@Override public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					updateCounters(mCurrentPage); break;
				default: break;
			}
		}
	};
	
	/**
	 * The three fixed lists either select the list, clear the folder and reload the cursor in
	 * fragment mode, or start NotebookPageActivity with BACK_REF_MAIN plus a CREATED or MODIFIED
	 * flag telling it which list. sel_title is forwarded to the view fragment; other ids are
	 * ignored.
	 */
	public void clickHandler(View v) { 	
		switch(v.getId()) {
			case R.id.sel_all: 
				if(mUseFrag) {
					mSelectedList = v.getId();
					mFolderId = 0;
					changeCursor();
				} else {
					Intent intent = new Intent(this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_MAIN", true);
		        	startActivity(intent);
				}
				break;
			case R.id.sel_recently_added:
				if(mUseFrag) {
					mSelectedList = v.getId();
					mFolderId = 0;
					changeCursor();
				} else {
					Intent intent = new Intent(this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_MAIN", true);
		        	intent.putExtra(NotebookPage.Column.CREATED.name(), true);        	
		        	startActivity(intent);
				}
				break;			
			case R.id.sel_recently_modified: 
				if(mUseFrag) {
					mSelectedList = v.getId();
					mFolderId = 0;
					changeCursor();
				} else {
					Intent intent = new Intent(this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_MAIN", true);
		        	intent.putExtra(NotebookPage.Column.MODIFIED.name(), true);        	
		        	startActivity(intent);				
				}
				break;
				
			case R.id.sel_title:
				((ViewFragment) getSupportFragmentManager().findFragmentById(R.id.notebook_view)).clickHandler(v);
				break;
		}	
	}
	
	/**
	 * A positive value is shown as text, e.g. 5 gives "5" with the tag visible; 0 or less hides
	 * the whole tag layout.
	 */
	private void setCounterValue(View layout, int value) {
		if(value > 0) {
			TextView counter = (TextView) layout.findViewById(R.id.tagCounter);
			counter.setText(Integer.toString(value));
			counter.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
		} else
			layout.setVisibility(View.GONE);		
	}	
	
	/**
	 * Each page is a freshly inflated view returned as its own key, so isViewFromObject compares
	 * identity and destroyItem removes that view.
	 */
	private class NotebookPagerAdapter extends PagerAdapter {		
		@Override public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		@Override public int getCount() {
			return PAGER_VIEWS_COUNT;
		}
		@Override public CharSequence getPageTitle(int position) {
			switch (position) {
				case MAIN_VIEW: 	return(getString(R.string.main));					
				case FOLDERS_VIEW:	return(getString(R.string.folders));
				default:			return("n/a");
			}
		}
		/**
		 * Position 0 gets the main layout, any other the folders layout. The view is added to the
		 * container first because buildListGroup and updateCounters find their views through the
		 * activity's findViewById, which only sees attached views.
		 */
		@Override public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(NotebookActivity.this);
			View view = inflater.inflate((position == MAIN_VIEW ?
						R.layout.notebook_nav_main : R.layout.notebook_nav_folders), null);
			container.addView(view);
			setListeners(position);
			if(Arrays.binarySearch(VIEW_GROUP_IDS, position) >= 0) {
				// A new list replaces any earlier one, so re-instantiating the page does not keep
				// stale rows.
				mGroupList.put(position, new ArrayList<>());
				buildListGroup(0, position);
			}			
			onCreateComplete = true; updateCounters(position);
			return(view);
		}
		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private void setListeners(int group) {
	}
	
	@Override
	public View.OnClickListener getOnDeletePress() {
		return onDeletePress;
	}
	
	private static View.OnClickListener onDeletePress = new View.OnClickListener() {			
		@Override public void onClick(View v) {
		}
	};	
	
	/**
	 * An offset above 0 loads all folders, otherwise only visible ones. Two entries are put first:
	 * "any folder" with id -1 at index 0 and "no folder" at index 1. Row i gets position i+offset
	 * of size+offset, e.g. offset 0 and three visible folders give five rows at positions 0 to 4
	 * of 5. With offset 0 the selector gets onCustomListPress; with a positive offset the edit
	 * icon is shown instead.
	 */
	private void buildListGroup(int offset, int group) {
		Logger.d(TAG, "buildListGroup");
		LinearLayout listGroupView = (LinearLayout) findViewById(R.id.groupOfLists);
		List<Folder> folders;
		
		if(offset > 0) {
			folders = mFolderDao.findAll();
		} else {
			folders = mFolderDao.findAllVisible();
		}
		
		//add a (vis) item for ALL of viewable and invisible folders
		Folder any = new Folder();
		any.setId(-1); any.setTitle(getString(R.string.btn_any_folder));
		folders.add(0, any);		
		//add (vis) item for those notes with no folder
		Folder nf = new Folder();
		nf.setTitle(getString(R.string.btn_no_folder));
		folders.add(1, nf);		
		
		if(offset > 0 || !folders.isEmpty())
			listGroupView.setVisibility(View.VISIBLE);
		if(!folders.isEmpty()) {
			final int size = folders.size();			
			for(int i = 0; i < size; i++) {
				ListGroupItem li = ListGroupItem.inflateListGroupItem(this, 
						"folder", folders.get(i).getId(), R.id.groupOfLists, i+offset, size+offset, 
						false);
				li.getLabelView(findViewById(R.id.groupOfLists)).setText(folders.get(i).getTitle());	
				// The edit icon's tag carries the folder's visibility flag.
				li.getEditIconView(findViewById(R.id.groupOfLists)).setTag(folders.get(i).isVisible());
				
				if(offset > 0) {
					li.getEditIconView(findViewById(R.id.groupOfLists)).setVisibility(View.VISIBLE);
				} else {
					li.getSelectorView(findViewById(R.id.groupOfLists)).setOnClickListener(onCustomListPress);
				}

				li.getIconView(findViewById(R.id.groupOfLists)).setColor(folders.get(i).getColor());
				if(offset > 0)
					folders.get(i).isVisible();		
				// The synthetic entries have no folder colour, so their icon is hidden.
				if(folders.get(i).getId() <= 0) {
					li.getIconView(findViewById(R.id.groupOfLists)).setVisibility(View.INVISIBLE);
				} 
				if(mUseFrag)
					li.getChevronView(findViewById(R.id.groupOfLists)).setVisibility(View.INVISIBLE);	
				
				mGroupList.get(group).add(li);
			}
		}
	}	
	
	/**
	 * Reads the row's tag as a Long folder id. In fragment mode -1 selects the all-notes list and
	 * any other id makes changeCursor query that folder. Otherwise -1 opens all notes with
	 * BACK_REF_MAIN, 0 opens the no-folder list under its fixed title, and any other id opens that
	 * folder titled with the row label.
	 */
	private View.OnClickListener onCustomListPress = new View.OnClickListener() {			
		@Override public void onClick(View v) {
			if(mUseFrag) {
				Long id = (Long) v.getTag();
				if(id.intValue() != -1) {
					mSelectedList = 0;
					mFolderId = id;
					changeCursor();
				} else {			
					mSelectedList = R.id.sel_all;
					mFolderId = 0;
					changeCursor();
				}	
			} else {
			
				if(((Long) v.getTag()) == -1) {
					Intent intent = new Intent(NotebookActivity.this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_MAIN", true);
		        	startActivity(intent);
	
				} else if(((Long) v.getTag()) == 0) {
					Intent intent = new Intent(NotebookActivity.this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_FOLDER", true);
		        	intent.putExtra(Folder.Column.TITLE.value(), NotebookActivity.this.getString(R.string.btn_no_folder));
		        	intent.putExtra(Folder.Column.ID.value(),  (Long) v.getTag());        	
		        	startActivity(intent);			
				
				} else {
					TextView w = (TextView) v.findViewById(R.id.sel_label);
					Intent intent = new Intent(NotebookActivity.this, NotebookPageActivity.class);
		        	intent.putExtra("BACK_REF_FOLDER", true);
		        	intent.putExtra(Folder.Column.TITLE.value(), w.getText().toString());
		        	intent.putExtra(Folder.Column.ID.value(),  (Long) v.getTag());        	
		        	startActivity(intent);			
				}			
			}
		}
	};	
	
	/**
	 * Reads the saved sort order, falling back to the resource default. A positive mSelectedList
	 * picks the matching fixed-list query, an unknown positive id falling back to all notes;
	 * otherwise notes are queried by mFolderId. Each query gets mFilter, and the cursor goes with
	 * both fragments to ChangeCursor.
	 */
	private void changeCursor() {
		Cursor cursor;
		SharedPreferences prefs = ApplUtility.getPreferences(this);		
		String orderBy = prefs.getString(getString(R.string.key_pref_notebook_sortby), getString(R.string.def_pref_notebook_sortby));
		if(mSelectedList > 0)
			switch(mSelectedList) {					
				case R.id.sel_all: 
					cursor = mNoteDao.findAllCursor(mFilter, orderBy); 					
					break;
				case R.id.sel_recently_modified:					
					cursor = mNoteDao.findRecentlyModifiedCursor(mFilter, orderBy); 
					break;					
				case R.id.sel_recently_added:
					cursor = mNoteDao.findRecentlyCreatedCursor(mFilter, orderBy); 
					break;
				default: 
					cursor = mNoteDao.findAllCursor(mFilter, orderBy); 
					break;
			}
		else {
			cursor = mNoteDao.findByFolderCursor(mFolderId, mFilter, orderBy);
		}
		
		ChangeCursor cmd = new ChangeCursor(
				(PageListFragment) getSupportFragmentManager().findFragmentById(R.id.notebook_pages),   
				(ViewFragment)		getSupportFragmentManager().findFragmentById(R.id.notebook_view),   
				cursor);
		cmd.execute();
	}	
	
	private void setListeners() {
		findViewById(R.id.filter).setOnKeyListener(onKeyPress);
		((EditText)findViewById(R.id.filter)).addTextChangedListener(inputTextWatcher);
		findViewById(R.id.btn_closeFilter).setOnClickListener(onCloseFilterPress);
	}	
	
	/**
	 * Only text longer than two characters filters: "abc" sets the filter and reloads; "ab", empty
	 * or null clears an active filter and reloads, and does nothing when none is active, so short
	 * typing does not requery on each keystroke.
	 */
	private void setFilter(String txt) {
		if(txt != null && txt.length() > 2) {
			mFilter = txt;
			changeCursor();
		} else if(mFilter != null && mFilter.length() > 2) {
			mFilter = null;
			changeCursor();
		}
	}	

	/**
	 * On key up, Enter hides the filter and consumes the event; other keys reapply the box text.
	 * Returning false leaves the key for the EditText to handle.
	 */
	private View.OnKeyListener onKeyPress = new View.OnKeyListener() {			
		@Override public boolean onKey(View v, int keyCode, KeyEvent ke) {
			if (ke.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						hideFilter(v);
						return true;
				}
				setFilter(((EditText)NotebookActivity.this.findViewById(R.id.filter)).getText().toString());
			}
			return false;
		}
	};	
	
	private TextWatcher inputTextWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {	
			String txt = s.toString();
			setFilter(txt);
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Clearing the filter first means the empty text set next reaches setFilter with mFilter
	 * already null, so no second reload follows.
	 */
	private View.OnClickListener onCloseFilterPress = new View.OnClickListener() {			
		@Override public void onClick(View v) {
			setFilter(null);
			((EditText)findViewById(R.id.filter)).setText("");
			hideFilter(v);
		}
	};	
	
	private void hideFilter(View v) {
		GuiHelper.hideKb(v.getContext(), v);
		findViewById(R.id.filterLayout).setVisibility(View.GONE);		
	}

	/**
	 * When the view fragment reports unsaved changes, asks to confirm before leaving. Otherwise,
	 * or on OK, the callback disables itself and dispatches back again, so the default back
	 * handling runs instead of this callback.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override public void handleOnBackPressed() {	
			if(mUseFrag) {
				if(((ViewFragment) getSupportFragmentManager().findFragmentById(R.id.notebook_view)).isChanged()) {
					new AlertDialog.Builder(NotebookActivity.this)
					.setIcon(R.drawable.ic_warning)
					.setMessage(R.string.msg_lose_changes)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									setEnabled(false);
									getOnBackPressedDispatcher().onBackPressed();
									dialog.dismiss();
								}
							}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
					}).create().show();					
				} else {
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				}
			} else {
				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
			}
		}
	};		
}
