/*
 * Exercises the notebook screens through their UI. Pages are inserted straight through
 * NotebookDAOImpl, and activities are then started from intents that earlier screens emitted. The
 * tests click menu items and rows and check the list titles and the stored pages. setUp builds a
 * Dashboard first so the default folders exist, and it keeps the id of the "Work" folder for the
 * tests to file pages under and to compare with saved pages. The last test runs with the "large"
 * qualifier, where one NotebookActivity holds the page list and the page view as fragments.
 */
package com.dg.gtd.android.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.fragment.PageListFragment;
import com.dg.gtd.common.model.NotebookPage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class NotebookTest extends AppTestCase {

	/**
	 * Id of the seeded "Work" folder, read again before every test; pages created with 0 instead
	 * are the ones not filed under it.
	 */
	private long work;

	@Before
	public void setUp() {
		// the dashboard seeds the default folders
		Robolectric.buildActivity(Dashboard.class).setup();
		// Depends on the Dashboard built just above having seeded a folder titled exactly "Work".
		work = new FolderDAOImpl(ctx).findByTitle("Work").getId();
	}

	/**
	 * Skips the UI and returns what insert gives back, which the tests then use as the page id,
	 * for example as the "ID" extra.
	 */
	private long page(String title, String note, long folder) {
		NotebookPage p = new NotebookPage();
		p.setTitle(title);
		p.setNote(note);
		p.setFolderId(folder);
		return new NotebookDAOImpl(ctx).insert(p);
	}

	/**
	 * Titles come in the adapter's order, so assertions on the returned list check both filtering
	 * and sorting. Each item is read as a Cursor on its row with a "title" column.
	 */
	private static List<String> titles(NotebookPageActivity pages) {
		ListAdapter adapter = pages.getListAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	/**
	 * Calls the list's long-click listener directly with a null view and the row's own id, so the
	 * action dialog for that row opens.
	 */
	private static void longPress(NotebookPageActivity pages, int position) {
		ListView list = pages.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void pageIsCreatedInAFolderEditedAndSaved() {
		page("Recipes", "", 0);
		Dashboard dashboard = start(Dashboard.class);
		dashboard.findViewById(R.id.btn_footer_notebook).performClick();
		Intent toNotebook = shadowOf(dashboard).getNextStartedActivity();
		NotebookActivity notebook = start(NotebookActivity.class, toNotebook);
		// The all-pages counter reads 1 because only "Recipes" exists at this point.
		assertEquals("1", ((TextView) notebook.findViewById(R.id.sel_all).findViewById(R.id.tagCounter)).getText().toString());

		// folders page: the "Work" folder opens its page list
		((ViewPager) notebook.findViewById(R.id.pager)).setCurrentItem(1, false);
		row(notebook, R.id.groupOfLists, "Work").performClick();
		Intent toPages = shadowOf(notebook).getNextStartedActivity();
		// The page list is kept through a controller so that pc.pause().resume() can later bring
		// it up to date after pages are saved from other screens.
		ActivityController<NotebookPageActivity> pc = Robolectric.buildActivity(NotebookPageActivity.class, toPages).setup();
		NotebookPageActivity pages = pc.get();
		assertTrue(titles(pages).isEmpty());

		// add a page: title typed in place, note written in the rich text editor
		shadowOf(pages).clickMenuItem(R.id.btn_add_page);
		Intent toView = shadowOf(pages).getNextStartedActivity();
		NotebookViewActivity view = start(NotebookViewActivity.class, toView);
		assertEquals("Work", ((TextView) view.findViewById(R.id.list)).getText().toString());
		((EditText) view.findViewById(R.id.title)).setText("Meeting");
		view.findViewById(R.id.btn_note).performClick();
		// The editor is started for a result, so its intent comes from the for-result queue. Its
		// result is later handed back to the view with receiveResult.
		Intent toEditor = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(RichTextEditorActivity.class.getName(), toEditor.getComponent().getClassName());
		RichTextEditorActivity editor = start(RichTextEditorActivity.class, toEditor);
		((EditText) editor.findViewById(R.id.textArea)).setText("agenda\nbudget");
		// The editor is left with back, and its result code and intent are read right after, so
		// back is what must carry the typed note.
		editor.onBackPressed();
		shadowOf(view).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(view).clickMenuItem(R.id.btn_save);
		assertTrue(view.isFinishing());

		// Pausing and resuming stands in for returning to the list; the saved title is expected
		// only after this.
		pc.pause().resume();
		assertEquals(List.of("Meeting"), titles(pages));

		// opening it from the list and renaming it updates the same page
		shadowOf(pages.getListView()).performItemClick(0);
		toView = shadowOf(pages).getNextStartedActivity();
		view = start(NotebookViewActivity.class, toView);
		assertEquals("Meeting", ((TextView) view.findViewById(R.id.title_ro)).getText().toString());
		// sel_title switches the read-only title into the editable field before the rename.
		view.findViewById(R.id.sel_title).performClick();
		((EditText) view.findViewById(R.id.title)).setText("Team meeting");
		shadowOf(view).clickMenuItem(R.id.btn_save);
		pc.pause().resume();
		assertEquals(List.of("Team meeting"), titles(pages));
		Cursor c = (Cursor) pages.getListAdapter().getItem(0);
		// Reloading the row by its _id shows that the rename kept the earlier note and the Work
		// folder. The list still holds one title, so no second page was made.
		NotebookPage saved = new NotebookDAOImpl(ctx).findById(c.getLong(c.getColumnIndex("_id")));
		assertEquals("agenda\nbudget", saved.getNote());
		assertEquals(work, saved.getFolderId());
	}

	@Test
	public void pageListFiltersSortsSharesAndDeletes() {
		page("Books to read", "novels", 0);
		page("Gift ideas", "a book for Anna", work);
		page("Packing list", "", 0);
		// With BACK_REF_MAIN the list shows every page, both those with folder 0 and the one in
		// Work.
		Intent all = new Intent(ctx, NotebookPageActivity.class).putExtra(NotebookPageActivity.BACK_REF_MAIN, true);
		NotebookPageActivity pages = start(NotebookPageActivity.class, all);
		shadowOf(pages).clickMenuItem(R.id.sort_name_descending);
		assertEquals(List.of("Packing list", "Gift ideas", "Books to read"), titles(pages));

		// the text filter matches title or note, from two letters on
		EditText filter = pages.findViewById(R.id.filter);
		// A single letter still leaves all three rows, because the filter works from two letters
		// on. "book" then matches "Books to read" by its title and "Gift ideas" by its note, and
		// the descending order still holds.
		filter.setText("b");
		assertEquals(3, titles(pages).size());
		filter.setText("book");
		assertEquals(List.of("Gift ideas", "Books to read"), titles(pages));
		pages.findViewById(R.id.btn_closeFilter).performClick();
		assertEquals(3, titles(pages).size());

		// long press: share sends title and note as text
		longPress(pages, 1);
		// Under the descending sort, position 1 is "Gift ideas". Item 0 of its dialog is share,
		// and item 2 (used below) is delete.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		Intent chooser = shadowOf(pages).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the title, a blank line, then the note.
		assertEquals("Gift ideas\n\na book for Anna", send.getStringExtra(Intent.EXTRA_TEXT));

		// long press: delete asks first, then removes the page
		longPress(pages, 0);
		// Position 0 is "Packing list", which must be gone once the delete is confirmed.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		ok();
		assertEquals(List.of("Gift ideas", "Books to read"), titles(pages));
	}

	@Test
	public void viewScreenDeletesAndRefusesAnEmptyTitle() {
		long id = page("Old notes", "", 0);
		Intent open = new Intent(ctx, NotebookViewActivity.class).putExtra("ID", id);
		NotebookViewActivity view = start(NotebookViewActivity.class, open);
		view.findViewById(R.id.sel_title).performClick();
		((EditText) view.findViewById(R.id.title)).setText("  ");
		// A title of only spaces is refused: the screen stays open, the stored title is unchanged,
		// and a dialog is shown.
		shadowOf(view).clickMenuItem(R.id.btn_save);
		assertFalse(view.isFinishing());
		assertEquals("Old notes", new NotebookDAOImpl(ctx).findById(id).getTitle());

		((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
		// The refusal dialog was dismissed just before, so the confirmation that follows belongs
		// to the delete.
		shadowOf(view).clickMenuItem(R.id.btn_delete);
		ok();
		assertTrue(view.isFinishing());
		assertNull(new NotebookDAOImpl(ctx).findById(id));
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneNotebookShowsAddsAndSavesPages() {
		page("Alpha", "first", 0);
		page("Beta", "second", work);
		// Here list and detail are fragments of one activity, so clicks change the detail views in
		// place instead of starting activities.
		ActivityController<NotebookActivity> c = Robolectric.buildActivity(NotebookActivity.class).setup();
		NotebookActivity notebook = c.get();
		PageListFragment list = (PageListFragment) notebook.getSupportFragmentManager().findFragmentById(R.id.notebook_pages);
		View detail = notebook.getSupportFragmentManager().findFragmentById(R.id.notebook_view).getView();
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(View.VISIBLE, detail.getVisibility());
		String shown = ((TextView) detail.findViewById(R.id.title_ro)).getText().toString();

		// the first row is shown; tapping the second shows that page
		shadowOf(list.getListView()).performItemClick(1);
		// Which page the first row holds is left open, so only a change of the shown title is
		// asserted.
		assertFalse(shown.equals(((TextView) detail.findViewById(R.id.title_ro)).getText().toString()));

		// a folder on the folders page narrows the list
		((ViewPager) notebook.findViewById(R.id.pager)).setCurrentItem(1, false);
		row(notebook, R.id.groupOfLists, "Work").performClick();
		// Choosing Work leaves only "Beta", and the detail pane follows to it.
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Beta", ((TextView) detail.findViewById(R.id.title_ro)).getText().toString());

		// a new page starts in that folder and is saved from the menu
		shadowOf(notebook).clickMenuItem(R.id.btn_add_page);
		((EditText) detail.findViewById(R.id.title)).setText("Gamma");
		shadowOf(notebook).clickMenuItem(R.id.btn_save);
		// After saving, the detail pane is hidden with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, detail.getVisibility());
		// In ascending title order "Gamma" sorts after "Beta", so the last row is the new page;
		// the cursor is closed after reading it.
		Cursor pages = new NotebookDAOImpl(ctx).findByFolderCursor(work, null, "title ASC");
		assertEquals(2, pages.getCount());
		pages.moveToLast();
		assertEquals("Gamma", pages.getString(pages.getColumnIndex("title")));
		pages.close();
		// The Work row's counter reads 2 without the activity being restarted.
		assertEquals("2", ((TextView) row(notebook, R.id.groupOfLists, "Work").findViewById(R.id.tagCounter)).getText().toString());
	}
}
