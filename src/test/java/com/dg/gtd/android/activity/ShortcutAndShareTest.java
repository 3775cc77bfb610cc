/*
 * Exercises the home-screen shortcut builder, shortcut creation from a notebook page and from a
 * search result, and sharing from search results and dashboard lists, all under Robolectric.
 * Before each test the dashboard is built so the default folders exist, and the seeded Work
 * folder's id is kept in work for later checks. Pins are read back through ShortcutManager, and
 * shares are read from the chooser intent the activity started. pick() chooses a row of the latest
 * dialog by its exact text, and task() adds rows placed in a given folder.
 */
package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.notebook.NotebookActivity;
import com.dg.gtd.android.notebook.NotebookPageActivity;
import com.dg.gtd.android.notebook.NotebookViewActivity;
import com.dg.gtd.android.search.Search;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.enums.TaskType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The home-screen shortcut builder, the task and note shortcuts, and sharing a task, a list
 * or a page.
 */
public class ShortcutAndShareTest extends AppTestCase {

	/**
	 * Id of the seeded Work folder, set again by setUp before every test.
	 */
	private long work;

	@Before
	public void setUp() {
		// the dashboard seeds the default folders
		Robolectric.buildActivity(Dashboard.class).setup();
		// Relies on the dashboard having just created a folder titled Work.
		work = new FolderDAOImpl(ctx).findByTitle("Work").getId();
	}

	private List<ShortcutInfo> pinned() {
		// All shortcuts pinned so far; tests index into this list, so get(0) is meaningful only
		// while a single pin exists.
		return ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts();
	}

	private static void pick(String label) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Each row is built fresh, with no view to reuse, which is enough to read its label.
			View row = items.getAdapter().getView(i, null, items);
			// Simple list rows are TextViews themselves; otherwise the label sits in
			// android.R.id.text1.
			TextView text = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
			// Exact match; contentEquals compares the CharSequence without converting it to a
			// String first.
			if (label.contentEquals(text.getText())) {
				shadowOf(items).performItemClick(i);
				// Lets the work the click posted run before the caller checks its effects.
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** The text a chooser started by activity would hand to the chosen app. */
	private static Intent sent(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chosen app receives the inner intent, not the chooser, so the checks unwrap
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send;
	}

	private long task(String title, long folder, int type, long parent) {
		// Returns the new row's id, with the folder set through the callback; tests pass 0 as the
		// parent for a top-level task.
		return add(title, type, parent, true, t -> t.setFolder(folder));
	}

	@Test
	public void shortcutBuilderPinsAFolderListUnderTheGivenName() {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(ctx, Shortcut.class);
		Shortcut builder = start(Shortcut.class, create);
		// The list button opens a dialog of lists; picking Work also fills the title field with
		// the list's name.
		builder.findViewById(R.id.btn_list).performClick();
		pick("Work");
		assertEquals("Work", ((EditText) builder.findViewById(R.id.title)).getText().toString());
		((EditText) builder.findViewById(R.id.title)).setText("My work");
		// Confirming through the OK menu item finishes the builder with RESULT_OK and pins the
		// shortcut.
		shadowOf(builder).clickMenuItem(R.id.action_ok);

		assertTrue(builder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
		ShortcutInfo shortcut = pinned().get(0);
		assertEquals("My work", shortcut.getShortLabel().toString());
		Intent open = shortcut.getIntent();
		assertEquals(TaskList.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertEquals("FOLDERS", open.getStringExtra("TASKLIST_TYPE"));
		// A folder list takes its kind as FOLDERS and its id under "_id", which must equal the
		// folder id read in setUp.
		assertEquals(work, open.getLongExtra("_id", 0));
	}

	@Test
	public void quickAddIsTheDefaultShortcutAndCancelPinsNothing() {
		Shortcut builder = start(Shortcut.class);
		// Cancel finishes the builder without pinning anything.
		shadowOf(builder).clickMenuItem(R.id.action_cancel);
		assertTrue(pinned().isEmpty());

		// back keeps the choice: the first entry, quick add, whose action the manifest routes to QuickAdd
		builder = start(Shortcut.class);
		builder.onBackPressed();
		Intent open = pinned().get(0).getIntent();
		// The quick-add pin carries only an action and no component, so the manifest decides which
		// activity opens it.
		assertEquals("com.dgt.gtd.intent.action.ACTION_QUICK_ADD", open.getAction());
		assertEquals(QuickAdd.class.getName(),
				ctx.getPackageManager().resolveActivity(open, 0).activityInfo.name);

		builder = start(Shortcut.class);
		builder.findViewById(R.id.btn_list).performClick();
		pick(ctx.getString(R.string.notebook));
		// an emptied name falls back to the list's own title
		((EditText) builder.findViewById(R.id.title)).setText("");
		shadowOf(builder).clickMenuItem(R.id.action_ok);
		// There are two pins now, the quick add left by the back press and the notebook; the loop
		// checks only the notebook pin, found by its label.
		assertEquals(2, pinned().size());
		for (ShortcutInfo pin : pinned()) {
			if (pin.getShortLabel().toString().equals(ctx.getString(R.string.notebook)))
				assertEquals(NotebookActivity.class.getName(), pin.getIntent().getComponent().getClassName());
		}
	}

	@Test
	public void notePageShortcutOpensThePageAndLeadsBackToTheNotebook() {
		NotebookPage page = new NotebookPage();
		page.setTitle("Wifi codes");
		page.setNote("guest: 1234");
		new NotebookDAOImpl(ctx).insert(page);
		Intent all = new Intent(ctx, NotebookPageActivity.class).putExtra(NotebookPageActivity.BACK_REF_MAIN, true);
		NotebookPageActivity pages = start(NotebookPageActivity.class, all);
		ListView list = pages.getListView();
		// Long-pressing the first row through its listener, with no row view, opens the page's
		// menu dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		pick(ctx.getString(R.string.create_shortcut));

		ShortcutInfo shortcut = pinned().get(0);
		assertEquals("Wifi codes", shortcut.getShortLabel().toString());
		NotebookViewActivity view = start(NotebookViewActivity.class, shortcut.getIntent());
		assertEquals("Wifi codes", ((TextView) view.findViewById(R.id.title_ro)).getText().toString());
		view.onBackPressed();
		// Back from a page reached by shortcut starts NotebookActivity instead of only closing.
		assertEquals(NotebookActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void taskFromSearchIsSharedWithItsItemsAndPinnedAsShortcut() {
		long project = task("Move house", work, TaskType.PROJECT.value(), 0);
		task("Pack boxes", work, TaskType.TASK.value(), project);
		task("Book van", work, TaskType.TASK.value(), project);
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(ctx, Search.class).putExtra(SearchManager.QUERY, "house");
		Search search = start(Search.class, query);
		// the search stores its query off the main thread
		ReflectionHelpers.callInstanceMethod(new SearchRecentSuggestions(ctx, "com.dg.gtd.android.search.SearchProvider", 3), "waitForSave");
		RecyclerView results = search.findViewById(R.id.item_list);
		// Without a measure and layout the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition would return null.
		results.measure(0, 0);
		results.layout(0, 0, 480, 800);

		results.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		pick(ctx.getString(R.string.menu_share));
		Intent send = sent(search);
		assertEquals("Move house", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The share text starts with the title and a blank line, then names the folder and lists
		// each child item with an empty check box.
		assertTrue(text, text.startsWith("Move house\n\n"));
		assertTrue(text, text.contains("Folder: Work"));
		assertTrue(text, text.contains("[ ] Pack boxes"));
		assertTrue(text, text.contains("[ ] Book van"));

		results.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		pick(ctx.getString(R.string.create_shortcut));
		// Pinned through the same long-press menu; a project shortcut opens TaskList as PROJECT
		// with the id under "ID".
		Intent open = pinned().get(0).getIntent();
		assertEquals(TaskList.class.getName(), open.getComponent().getClassName());
		assertEquals("PROJECT", open.getStringExtra("TASKLIST_TYPE"));
		assertEquals(project, open.getLongExtra("ID", 0));
	}

	@Test
	public void longPressOnADashboardListSharesItsTasks() {
		task("Buy milk", work, TaskType.TASK.value(), 0);
		// With folder 0 this task is expected in the inbox share below, not in the Work share.
		task("Read book", 0, TaskType.TASK.value(), 0);
		Dashboard dashboard = start(Dashboard.class);
		((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(0, false);
		idle();
		ViewGroup folders = dashboard.findViewById(R.id.groupOfLists);
		View workRow = null;
		for (int i = 0; i < folders.getChildCount(); i++) {
			// Rows without a sel_label view are skipped, and the last row labelled Work is the one
			// used.
			TextView label = folders.getChildAt(i).findViewById(R.id.sel_label);
			if (label != null && "Work".contentEquals(label.getText())) workRow = folders.getChildAt(i);
		}
		workRow.performLongClick();
		Intent send = sent(dashboard);
		assertEquals("Folder \"Work\"", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The Work share ends with its only task, so Read book must not appear in it.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Items:\n\n[ ] Buy milk"));

		dashboard.findViewById(R.id.sel_inbox).performLongClick();
		send = sent(dashboard);
		// The subject puts the inbox's display name in quotes after "List".
		assertEquals("List \"" + ctx.getString(R.string.INBOX) + "\"", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("[ ] Read book"));
	}
}
