/*
 * Drives the Search activity through its intents and checks two things: the tasks it lists, read
 * from its RecyclerView adapter, and the recent queries the suggestion provider stores. A search
 * is started with ACTION_SEARCH or ACTION_VIEW and a query extra, or with a VIEW intent on a task
 * uri. Because queries are saved off the main thread, saved() must run after each start before any
 * suggestion is read.
 */
package com.dg.gtd.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.activity.TaskDetailExt;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.md.AbstractTaskListAdapter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestCase {

	/**
	 * The suggestion query uri that the framework's search dialog uses for this provider.
	 */
	private static final Uri SUGGEST = Uri.parse("content://com.dg.gtd.android.search.SearchProvider/"
			+ SearchManager.SUGGEST_URI_PATH_QUERY);

	/**
	 * Creates a task with a note and a completed value and returns its id. The tests pass 0 for an
	 * open task and the current time for a finished one.
	 */
	private long task(String title, String note, long completed) {
		return task(title, true, t -> {
			t.setNote(note);
			t.setCompleted(completed);
		}).getId();
	}

	/**
	 * Reads the title column of the cursor behind each adapter position, in the order the activity
	 * shows them.
	 */
	private static List<String> titles(Search search) {
		RecyclerView list = search.findViewById(R.id.item_list);
		AbstractTaskListAdapter adapter = (AbstractTaskListAdapter) list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	/** Waits until the query a search just saved (off the main thread) is stored. */
	private void saved() {
		// Mode 3 matches the mode used in the other provider tests; waitForSave is hidden, so it
		// is called through reflection.
		ReflectionHelpers.callInstanceMethod(new SearchRecentSuggestions(ctx, "com.dg.gtd.android.search.SearchProvider", 3), "waitForSave");
	}

	/** Recent queries the suggestion provider offers for what the user has typed. */
	private List<String> suggestions(String typed) {
		List<String> found = new ArrayList<>();
		// The typed text goes in as the only selection argument, and each row's
		// SUGGEST_COLUMN_QUERY is collected.
		Cursor c = ctx.getContentResolver().query(SUGGEST, null, null, new String[]{typed}, null);
		while (c.moveToNext()) found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		c.close();
		return found;
	}

	private Search search(String action, String query) {
		Intent intent = new Intent(action).setClass(ctx, Search.class).putExtra(SearchManager.QUERY, query);
		Search search = start(Search.class, intent);
		// The activity stores the query as a recent suggestion, so this waits for that write
		// before returning.
		saved();
		return search;
	}

	@Test
	public void searchFindsTitleAndNoteAndIsRemembered() {
		task("Buy milk", "", 0);
		task("Shopping", "eggs, milk and bread", 0);
		task("Milk the goat", "", System.currentTimeMillis());
		task("Walk the dog", "", 0);

		Search search = search(Intent.ACTION_SEARCH, "milk");
		List<String> found = titles(search);
		// "milk" matches the capitalised title and the note of "Shopping". "Milk the goat" is left
		// out because it is completed, and completed tasks are searched only when the preference
		// is on.
		assertEquals(2, found.size());
		assertTrue(found.contains("Buy milk"));
		assertTrue(found.contains("Shopping"));
		assertEquals(List.of("milk"), suggestions("mil"));

		// a tapped recent query comes back as VIEW with its text and searches again
		search = search(Intent.ACTION_VIEW, "dog");
		assertEquals(List.of("Walk the dog"), titles(search));

		// tapping a result opens the task's editor
		RecyclerView list = search.findViewById(R.id.item_list);
		// Until it is measured and laid out, the list has no view holders, so
		// findViewHolderForAdapterPosition(0) would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		saved();
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(TaskDetailExt.class.getName(), open.getComponent().getClassName());

		// clearing the history empties the suggestions
		shadowOf(search).clickMenuItem(R.id.menu_clear_recent_query);
		// Confirms the dialog opened by the clear-history menu item.
		ok();
		// An empty typed string would otherwise match every stored query, so zero rows means the
		// history is gone.
		Cursor c = ctx.getContentResolver().query(SUGGEST, null, null, new String[]{""}, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void completedTasksAreSearchedOnlyWhenThePreferenceSaysSo() {
		task("Pay tax", "", System.currentTimeMillis());
		task("Tax return", "", 0);
		assertEquals(List.of("Tax return"), titles(search(Intent.ACTION_SEARCH, "tax")));

		prefs().edit().putBoolean("key_pref_search_completed_tasks", true).commit();
		// an active task comes before a completed one
		assertEquals(List.of("Tax return", "Pay tax"), titles(search(Intent.ACTION_SEARCH, "tax")));
	}

	@Test
	public void suggestionWithATaskUriOpensThatTask() {
		long id = task("Renew passport", "at the town hall", 0);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.dg.gtd.android.search.SearchProvider/task/" + id))
				.setClass(ctx, Search.class);
		Search search = start(Search.class, view);
		saved();
		// Given a task uri, the activity opens that task's editor with the id as the "_id" extra
		// and finishes without showing results. It also records the task title as a recent query.
		assertTrue(search.isFinishing());
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(TaskDetailExt.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getLongExtra("_id", 0));
		assertEquals(List.of("Renew passport"), suggestions("Renew"));
	}
}
