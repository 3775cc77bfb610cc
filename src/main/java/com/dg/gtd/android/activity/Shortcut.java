/*
 * Lets the user turn one task list into a pinned launcher shortcut. The user picks a list, picks
 * an icon and may edit the label. onCreate builds mShortcuts from thirteen fixed entries followed
 * by one entry per stored folder. mPosition is the chosen entry and mIconPosition the chosen icon,
 * and bindView, prepareGallery and showIcon redraw the screen from these two fields.
 * createShortcut turns mPosition into a launch intent whose extras depend on that index, then asks
 * the launcher to pin it. It runs from the OK menu item or from back.
 */
package com.dg.gtd.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dg.gtd.android.adapter.ImageAdapter;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.NotebookActivity;
import com.dg.gtd.android.utility.ResourceUtility;
import com.dg.gtd.android.view.FolderShortcut;
import com.dg.gtd.android.view.ListColor;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.enums.TaskListType;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class Shortcut extends AbstractFragmentActivity {
	private Gallery mGallery;
	private ImageView mIcon;
	/**
	 * Icon choices for the current entry, rebuilt by prepareGallery. The array holds five bitmaps
	 * for the quick-add entry and three for any other, so mIconPosition must be reset whenever it
	 * is rebuilt.
	 */
	private Bitmap[] mIcons;
	private List<FolderShortcut> mShortcuts;
	private int mIconSize;
	/**
	 * Index 1 of mIcons is always the icon of the chosen list itself, so the default preview shows
	 * that list's own icon.
	 */
	private int defaultIconPosition = 1;
	private int mPosition = 0, mIconPosition = defaultIconPosition;

	/**
	 * Back saves instead of discarding, so leaving the screen this way still pins a shortcut. The
	 * callback is disabled before back is dispatched again, so the second dispatch skips it and
	 * runs the default handling instead of calling this callback again.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {

		@Override
		public void handleOnBackPressed() {
			createShortcut();
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.shortcut);
		// Every generated bitmap is rendered at the platform launcher-icon size.
		mIconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
		mIcon = findViewById(androidx.loader.R.id.icon);
		mGallery = findViewById(R.id.gallery);
		FolderDAOImpl folderDao = new FolderDAOImpl(this);
		List<Folder> folders = folderDao.findAll();
		folderDao.destroy();
		// The order of the thirteen fixed entries below is tied to the case numbers in
		// createShortcut. Inserting or moving an entry shifts which intent each list gets. Folders
		// start at index 13 and fall into that switch's default branch.
		mShortcuts = new ArrayList<FolderShortcut>();
		mShortcuts.add(new FolderShortcut(this, R.drawable.quick_add, R.string.quick_add));
		mShortcuts.add(new FolderShortcut(this, R.drawable.book_open, R.string.ALL));
		mShortcuts.add(new FolderShortcut(this, R.drawable.flash, R.string.HOTLIST));
		mShortcuts.add(new FolderShortcut(this, R.drawable.today, R.string.TODAY));
		mShortcuts.add(new FolderShortcut(this, R.drawable.star_yellow, R.string.STARRED));
		mShortcuts.add(new FolderShortcut(this, R.drawable.inbox, R.string.INBOX));
		mShortcuts.add(new FolderShortcut(this, R.drawable.check, R.string.COMPLETED));
		mShortcuts.add(new FolderShortcut(this, R.drawable.task_type_project, R.string.projects));
		mShortcuts.add(new FolderShortcut(this, R.drawable.task_type_checklist, R.string.checklists));
		mShortcuts.add(new FolderShortcut(this, R.drawable.bell, R.string.active_alarms));
		mShortcuts.add(new FolderShortcut(this, R.drawable.recent, R.string.recently_added));
		mShortcuts.add(new FolderShortcut(this, R.drawable.recent, R.string.recently_modified));
		mShortcuts.add(new FolderShortcut(this, R.drawable.task_type_note, R.string.notebook));
		mShortcuts.addAll(FolderShortcut.toShortcuts(folders));
		// These three calls must run in this order: showIcon reads mIcons, which prepareGallery
		// fills.
		bindView();
		prepareGallery();
		showIcon();
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Only the list button is handled here, and it opens the list picker.
	 */
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btn_list:
			onFolderPress();
			break;
		}
	}

	private void onFolderPress() {
		List<Long> selectedFolder = new ArrayList<Long>();
		// The current entry's id is passed as the selection, so the dialog can mark the list now
		// chosen.
		selectedFolder.add(mShortcuts.get(mPosition).getFolder().getId());
		ModelAdapter<Folder> modelAdapter = new ModelAdapter<Folder>(this, selectedFolder,
				FolderShortcut.toFolders(mShortcuts));
		new AlertDialog.Builder(this).setTitle(R.string.shortcut).setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setAdapter(modelAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped row index is stored directly as mPosition, so the adapter
						// rows are taken to be in mShortcuts order.
						mPosition = which;
						// The icon choice is reset because the new entry may have a shorter icon
						// array. A stored index of 3 or 4 from the quick-add set would be out of
						// range for a three-icon array.
						mIconPosition = defaultIconPosition;
						bindView();
						prepareGallery();
						showIcon();
					}
				}).create().show();
	}

	/**
	 * Fills both the list label and the editable shortcut name with the entry's title. The cursor
	 * is placed at the end of the text so typing appends to it.
	 */
	private void bindView() {
		final TextView tvFolder = findViewById(R.id.list);
		tvFolder.setText(mShortcuts.get(mPosition).getFolder().getTitle());
		final EditText title = findViewById(androidx.loader.R.id.title);
		title.setText(mShortcuts.get(mPosition).getFolder().getTitle());
		((EditText) findViewById(androidx.loader.R.id.title))
				.setSelection(mShortcuts.get(mPosition).getFolder().getTitle().length());
	}

	private void prepareGallery() {
		// Entry 0, quick add, offers two extra plus-style icons. Every other entry gets the
		// generic icon, its own icon and a folder icon.
		if (mPosition == 0) {
			mIcons = new Bitmap[5];
			mIcons[0] = getIcon(R.drawable.shortcut_icon);
			mIcons[1] = getIcon(mShortcuts.get(mPosition));
			mIcons[2] = getIcon(R.drawable.flash_plus);
			mIcons[3] = getIcon(R.drawable.plus);
			mIcons[4] = getIcon(R.drawable.plus_dark);
		} else {
			mIcons = new Bitmap[3];
			mIcons[0] = getIcon(R.drawable.shortcut_icon);
			mIcons[1] = getIcon(mShortcuts.get(mPosition));
			mIcons[2] = getIcon(R.drawable.office_folders_128);
		}
		ImageAdapter adapter = new ImageAdapter(this, mIcons);
		mGallery.setAdapter(adapter);
		// Gallery selection callbacks are not fired while flinging. The preview changes only on an
		// item click, which updates mIconPosition.
		mGallery.setCallbackDuringFling(false);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				mIconPosition = position;
				showIcon();
			}

		});
		mGallery.setSelected(true);
		// Only the gallery's highlighted item is set here. mIconPosition is set by the caller or
		// by a click.
		mGallery.setSelection(defaultIconPosition);
	}

	/**
	 * A custom folder has no drawable, so its icon is a swatch in the folder's colour, drawn by a
	 * ListColor view and rendered to a bitmap. Built-in entries use their drawable.
	 */
	private Bitmap getIcon(final FolderShortcut shortcut) {
		if (shortcut.isCustomFolder()) {
			ListColor view = new ListColor(this);
			view.setColor(shortcut.getFolder().getColor());
			return GuiHelper.getBitmap(view, mIconSize);
		}
		return getIcon(shortcut.getDrawableId());
	}

	private Bitmap getIcon(final int drawableId) {
		ImageView view = new ImageView(this);
		view.setImageBitmap(ResourceUtility.decodeResource(this, drawableId));
		return GuiHelper.getBitmap(view, mIconSize);
	}

	private void showIcon() {
		mIcon.setImageBitmap(mIcons[mIconPosition]);
		mIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps mPosition to the launch intent. Cases 0 and 12 replace the intent entirely; case 12
	 * sets ACTION_MAIN again, as a pinned shortcut needs an action. The WIDGET_CLICK extra and
	 * CLEAR_TOP flag below are still added to them.
	 */
	private void createShortcut() {
		// ACTION_MAIN and the TaskList target are the base for cases 1 to 11 and for folders.
		Intent shortcutIntent = new Intent(this, TaskList.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		switch (mPosition) {
			case 0:
				shortcutIntent = new Intent("com.dgt.gtd.intent.action.ACTION_QUICK_ADD");
				break;
			case 1:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.ALL.name());
				break;
			case 2:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.HOTLIST.name());
				break;
			case 3:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.TODAY.name());
				break;
			case 4:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.STARRED.name());
				break;
			case 5:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.INBOX.name());
				break;
			case 6:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.COMPLETED.name());
				break;
			case 7:
				// Cases 7 to 11 also pass the entry's title, while cases 1 to 6 pass only the list
				// type.
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.PROJECTS.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				break;
			case 8:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.CHECKLISTS.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				break;
			case 9:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.ACTIVE_ALARMS.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				break;
			case 10:
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.RECENTLY_ADDED.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				break;
			case 11:
				shortcutIntent.putExtra("TASKLIST_TYPE",
						TaskListType.RECENTLY_MODIFIED.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				break;
			case 12:
				shortcutIntent = new Intent(this, NotebookActivity.class).setAction(Intent.ACTION_MAIN);
				break;
			default:
				// Any index from 13 up is a stored folder. The title and the folder's database id
				// are both passed, so the task list can open that folder.
				shortcutIntent.putExtra("TASKLIST_TYPE", TaskListType.FOLDERS.name());
				shortcutIntent.putExtra(Folder.Column.TITLE.value(),
						mShortcuts.get(mPosition).getFolder().getTitle());
				shortcutIntent.putExtra(Folder.Column.ID.value(),
						mShortcuts.get(mPosition).getFolder().getId());
		}
		shortcutIntent.putExtra("WIDGET_CLICK", true);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final EditText shortcutName = findViewById(androidx.loader.R.id.title);
		// The edited text, or the list title when it is empty, is used as both the shortcut id and
		// its label, so two shortcuts given the same name share one id.
		String name = shortcutName.getText().toString();
		if (name.isEmpty()) {
			name = mShortcuts.get(mPosition).getFolder().getTitle();
		}
		createShortcut(name, shortcutIntent);
	}

	/**
	 * A null callback is passed, and the boolean returned by requestPinShortcut is ignored. The
	 * activity reports RESULT_OK and closes whether or not the launcher accepts the pin.
	 */
	private void createShortcut(String title, Intent intent) {
		final Context context = getApplicationContext();
		final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, title)
				.setIntent(intent)
				.setShortLabel(title)
				.setIcon(IconCompat.createWithBitmap(mIcons[mIconPosition]))
				.build();
		// The icon comes from mIcons[mIconPosition], so prepareGallery must have run for the
		// current mPosition before this point.
		ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_shortcut, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cancel closes without pinning. Back and OK both pin.
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_ok:
			createShortcut();
			break;
		}
		return true;
	}
	
}
