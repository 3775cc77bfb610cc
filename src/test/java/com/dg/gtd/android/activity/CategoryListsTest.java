package com.dg.gtd.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.enums.GoalLevel;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Context, tag and status filters and the folder/goal/context/tag editor.
 */
public class CategoryListsTest extends AppTestCase {

	/**
	 * Kept as a controller rather than an activity so allCounter can pause and resume the
	 * dashboard to make it recount.
	 */
	private ActivityController<Dashboard> dashboard;
	/**
	 * Intent of the last screen opened from the footer, reused to deliver that screen's result
	 * back to the dashboard.
	 */
	private Intent opened;

	@Before
	public void setUp() {
		// the dashboard seeds the default folders and contexts (Home, Office, Phone)
		dashboard = Robolectric.buildActivity(Dashboard.class).setup();
	}

	/**
	 * Tasks are built from context id, framed tag string and status value; context 0 and tag ""
	 * mean none.
	 */
	private long task(String title, long context, String tag, int status) {
		return task(title, true, t -> {
			t.setContext(context);
			t.setTag(tag);
			t.setStatus(status);
		}).getId();
	}

	/**
	 * Inserts a tag and returns its new id for use inside framed tag strings.
	 */
	private long tag(String title) {
		Tag t = new Tag();
		t.setTitle(title);
		return new TagDAOImpl(ctx).insert(t);
	}

	/**
	 * Looks up a context the dashboard seeded; an unknown title fails with a NullPointerException
	 * on getId().
	 */
	private long ctx(String title) {
		return new ContextDAOImpl(ctx).findByTitle(title).getId();
	}

	/**
	 * An invisible counter reads as "", so a list with no tasks is checked as "" rather than "0".
	 */
	private static String counter(View row) {
		TextView tv = row.findViewById(R.id.tagLayout).findViewById(R.id.tagCounter);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** Opens the footer button's screen from the dashboard, as the user does. */
	private <T extends Activity> T openFromFooter(int button, Class<T> screen) {
		// The footer button starts its screen for a result; the test captures that intent and
		// starts the screen itself.
		dashboard.get().findViewById(button).performClick();
		opened = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		return start(screen, opened);
	}

	private String allCounter() {
		// Pausing and resuming the dashboard makes it recount after a filter was written to
		// preferences.
		dashboard.pause().resume();
		return counter(dashboard.get().findViewById(R.id.sel_alltasks));
	}

	@Test
	public void contextFilterIsStoredAndFiltersTheLists() {
		// Four tasks: one in each seeded context and one with no context, so each filter below
		// selects a known subset.
		long home = ctx("Home"), office = ctx("Office");
		task("Clean", home, "", 0);
		task("Report", office, "", 0);
		task("Call", ctx("Phone"), "", 0);
		task("Think", 0, "", 0);

		GtdContextList list = openFromFooter(R.id.btn_footer_contexts, GtdContextList.class);
		assertEquals("1", counter(row(list, R.id.groupOfContexts, "Home")));
		// Multiple choice makes row taps toggle selection instead of closing the screen.
		list.findViewById(R.id.sel_multiple_choice).performClick();
		row(list, R.id.groupOfContexts, "Home").performClick();
		row(list, R.id.groupOfContexts, "Office").performClick();
		list.onBackPressed();
		assertEquals("|\u00ac" + home + "|\u00ac" + office + "|\u00ac",
				prefs().getString("key_pref_filter_on_contexts", null));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Clean and Report pass the filter, Call and Think do not, so All tasks shows 2.
		assertEquals("2", allCounter());

		// single choice of "no context" closes the screen at once
		list = openFromFooter(R.id.btn_footer_contexts, GtdContextList.class);
		list.findViewById(R.id.sel_multiple_choice).performClick();
		list.findViewById(R.id.sel_nocontext).performClick();
		assertTrue(list.isFinishing());
		assertEquals(GtdContextList.NO_CONTEXT_FILTER_VALUE, prefs().getString("key_pref_filter_on_contexts", null));
		// Only Think has no context, so the count drops to 1.
		assertEquals("1", allCounter());

		// "all" removes the filter
		list = openFromFooter(R.id.btn_footer_contexts, GtdContextList.class);
		list.findViewById(R.id.sel_all).performClick();
		assertFalse(prefs().contains("key_pref_filter_on_contexts"));
		// With no filter all four tasks count again.
		assertEquals("4", allCounter());
	}

	@Test
	public void contextManagementCreatesHidesAndDeletes() {
		// flag_edit opens the list for managing contexts rather than choosing a filter.
		Intent edit = new Intent(ctx, GtdContextList.class).putExtra("flag_edit", true);
		GtdContextList list = start(GtdContextList.class, edit);
		shadowOf(list).clickMenuItem(R.id.action_edit);

		list.findViewById(R.id.addNewList).performClick();
		// The add row starts SelectorEditor for a new context; its result is passed back so the
		// list shows the new row.
		Intent toEditor = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("context", toEditor.getStringExtra("ENTITY_TYPE"));
		saveNewTitle(toEditor, "Car");
		shadowOf(list).receiveResult(toEditor, Activity.RESULT_OK, new Intent());
		assertNotNull(row(list, R.id.groupOfContexts, "Car"));

		// The eye icon hides Phone; the hidden row disappears only after edit mode is left.
		row(list, R.id.groupOfContexts, "Phone").findViewById(R.id.sel_edit_icon).performClick();
		shadowOf(list).clickMenuItem(R.id.action_edit); // done
		assertFalse(new ContextDAOImpl(ctx).findByTitle("Phone").isVisible());
		assertNull(row(list, R.id.groupOfContexts, "Phone"));

		shadowOf(list).clickMenuItem(R.id.action_edit);
		row(list, R.id.groupOfContexts, "Car").findViewById(R.id.sel_delete).performClick();
		assertNull(new ContextDAOImpl(ctx).findByTitle("Car"));

		list.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Managing contexts returns OK but must not write a context filter.
		assertFalse(prefs().contains("key_pref_filter_on_contexts"));
	}

	@Test
	public void widgetFiltersComeBackInTheResultOnly() {
		long home = ctx("Home"), office = ctx("Office");
		String key = "key_pref_filter_on_contexts";
		// In widget mode the current filter comes in as an extra with the same key as the
		// preference.
		Intent in = new Intent(ctx, GtdContextList.class).putExtra("flag_widget", true)
				.putExtra(key, "|\u00ac" + home + "|\u00ac");
		GtdContextList list = start(GtdContextList.class, in);
		assertEquals(View.VISIBLE, row(list, R.id.groupOfContexts, "Home").findViewById(R.id.sel_checked).getVisibility());
		// A single-choice tap replaces the preselected Home, so the result holds only Office.
		row(list, R.id.groupOfContexts, "Office").performClick();
		assertEquals("|\u00ac" + office + "|\u00ac", shadowOf(list).getResultIntent().getStringExtra(key));

		in = new Intent(ctx, StatusList.class).putExtra("flag_widget", true)
				.putExtra("key_pref_filter_on_status", "");
		StatusList status = start(StatusList.class, in);
		// Status rows use their title's string resource as view id; Waiting is status 5.
		status.findViewById(R.string.Waiting).performClick();
		assertEquals("|\u00ac5|\u00ac", shadowOf(status).getResultIntent().getStringExtra("key_pref_filter_on_status"));

		in = new Intent(ctx, TagList.class).putExtra("flag_widget", true)
				.putExtra("key_pref_filter_on_tags", "").putExtra("key_pref_filter_expr_and_or", false);
		TagList tags = start(TagList.class, in);
		tags.findViewById(R.id.sel_notag).performClick();
		assertEquals(TagList.NO_TAG_FILTER_VALUE, shadowOf(tags).getResultIntent().getStringExtra("key_pref_filter_on_tags"));
		assertFalse(shadowOf(tags).getResultIntent().getBooleanExtra("key_pref_filter_expr_and_or", true));

		// None of the widget-mode choices may reach the shared preferences.
		assertFalse(prefs().contains(key));
		assertFalse(prefs().contains("key_pref_filter_on_status"));
		assertFalse(prefs().contains("key_pref_filter_on_tags"));
	}

	@Test
	public void tagFilterJoinsTagsWithAndOrOr() {
		// red is on Apple and Plum, blue on Plum and Sky, Rock has no tag: OR of both gives 3
		// tasks, AND gives only Plum.
		long red = tag("red"), blue = tag("blue");
		task("Apple", 0, "|\u00ac" + red + "|\u00ac", 0);
		// the task editor frames each tag id on its own
		long plum = task("Plum", 0, "|\u00ac" + red + "|\u00ac|\u00ac" + blue + "|\u00ac", 0);
		long sky = task("Sky", 0, "|\u00ac" + blue + "|\u00ac", 0);
		task("Rock", 0, "", 0);

		TagList list = openFromFooter(R.id.btn_footer_tags, TagList.class);
		assertEquals("2", counter(row(list, R.id.groupOfTags, "red")));
		// The no-tag row counts Rock alone.
		assertEquals("1", counter(list.findViewById(R.id.sel_notag)));
		list.findViewById(R.id.sel_multiple_choice).performClick();
		row(list, R.id.groupOfTags, "red").performClick();
		row(list, R.id.groupOfTags, "blue").performClick();
		// The and/or options appear once more than one tag is selected.
		assertEquals(View.VISIBLE, list.findViewById(R.id.tagOptions).getVisibility());
		list.findViewById(R.id.sel_expr_or).performClick();
		list.onBackPressed();
		assertEquals("|\u00ac" + red + "|\u00ac" + blue + "|\u00ac", prefs().getString("key_pref_filter_on_tags", null));
		// Default true shows the OR choice is stored as false.
		assertFalse(prefs().getBoolean("key_pref_filter_expr_and_or", true));
		assertEquals("3", allCounter());

		list = openFromFooter(R.id.btn_footer_tags, TagList.class);
		list.findViewById(R.id.sel_expr_and).performClick();
		list.onBackPressed();
		// The second visit keeps both tags selected; switching to AND leaves only Plum.
		assertEquals("1", allCounter());

		// deleting a tag in tag management takes it off its tasks
		Intent edit = new Intent(ctx, TagList.class).putExtra("flag_edit", true);
		list = start(TagList.class, edit);
		shadowOf(list).clickMenuItem(R.id.action_edit);
		row(list, R.id.groupOfTags, "blue").findViewById(R.id.sel_delete).performClick();
		assertNull(new TagDAOImpl(ctx).findByTitle("blue"));
		// Plum keeps its red frame and Sky, which had only blue, is left with an empty tag string.
		assertEquals("|\u00ac" + red + "|\u00ac", dao.findById(plum).getTag());
		assertEquals("", dao.findById(sky).getTag());
	}

	@Test
	public void statusFilterKeepsOnlyTasksOfTheChosenStatus() {
		// Two Next Action tasks (status 1) and one Waiting task (status 5).
		task("Next", 0, "", 1);
		task("Next too", 0, "", 1);
		task("Wait", 0, "", 5);

		StatusList list = openFromFooter(R.id.btn_footer_status, StatusList.class);
		assertEquals("2", counter(list.findViewById(R.string.NextAction)));
		// Outside multiple choice, a status tap stores the filter and closes the screen at once.
		list.findViewById(R.string.NextAction).performClick();
		assertTrue(list.isFinishing());
		assertEquals("|\u00ac1|\u00ac", prefs().getString("key_pref_filter_on_status", null));
		// Wait no longer matches, so All tasks shows 2.
		assertEquals("2", allCounter());
		// a new task takes the first status of the filter
		assertEquals(1, Dashboard.getTaskTemplate(ctx).getStatus());
		// back on the dashboard, a changed filter opens the list of all tasks
		shadowOf(dashboard.get()).receiveResult(opened, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("ALL", shadowOf(dashboard.get()).getNextStartedActivity().getStringExtra("TASKLIST_TYPE"));
	}

	/** Runs a new entity's SelectorEditor: the title editor answers with title, then save. */
	private SelectorEditor saveNewTitle(Intent toEditor, String title) {
		SelectorEditor editor = start(SelectorEditor.class, toEditor);
		Intent toTitle = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(TextArea.class.getName(), toTitle.getComponent().getClassName());
		shadowOf(editor).receiveResult(toTitle, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", title));
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		return editor;
	}

	@Test
	public void editorRenamesRecoloursAndRejectsDuplicateTitles() {
		Folder work = new FolderDAOImpl(ctx).findByTitle("Work");
		Intent in = new Intent(ctx, SelectorEditor.class).putExtra("ENTITY_TYPE", "folder")
				.putExtra("ENTITY_ID", work.getId()).putExtra("HEADER_RES_ID", R.string.editFolder);
		SelectorEditor editor = start(SelectorEditor.class, in);
		assertEquals("Work", ((TextView) editor.findViewById(R.id.name)).getText().toString());
		// Tapping the name opens TextArea prefilled with the current title; "Job" comes back as
		// its answer.
		editor.findViewById(R.id.sel_name).performClick();
		Intent toTitle = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals("Work", toTitle.getStringExtra("VALUE_KEY"));
		shadowOf(editor).receiveResult(toTitle, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "Job"));
		editor.findViewById(R.id.sel_color).performClick();
		idle();
		// The colour picker is shown as a fragment; its listener is read from the private field
		// and called as if red were picked.
		ColorPickerDialog picker = (ColorPickerDialog) editor.getSupportFragmentManager().getFragments().get(0);
		((ColorPickerDialogListener) ReflectionHelpers.getField(picker, "colorPickerDialogListener"))
				.onColorSelected(0, Color.RED);
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Folder job = new FolderDAOImpl(ctx).findById(work.getId());
		assertEquals("Job", job.getTitle());
		assertEquals(Color.RED, job.getColor());

		// titles match without regard to case: a second "personal" is refused and not stored
		int folders = new FolderDAOImpl(ctx).findAll().size();
		in = new Intent(ctx, SelectorEditor.class).putExtra("ENTITY_TYPE", "folder").putExtra("HEADER_RES_ID", R.string.editFolder);
		// A seeded folder already has this title in other case, so save is refused.
		editor = saveNewTitle(in, "personal");
		assertFalse(editor.isFinishing());
		// The refusal is shown in a dialog while the editor stays open and the folder count is
		// unchanged.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(folders, new FolderDAOImpl(ctx).findAll().size());

		// the same holds for tags, which TagList edits in one step (SKIP)
		tag("urgent");
		in = new Intent(ctx, SelectorEditor.class).putExtra("ENTITY_TYPE", "tag").putExtra("ENTITY_ID", tag("later"))
				.putExtra("HEADER_RES_ID", R.string.tag).putExtra("SKIP", true);
		editor = start(SelectorEditor.class, in);
		toTitle = shadowOf(editor).getNextStartedActivityForResult().intent;
		// Renaming "later" to "Urgent" clashes with "urgent", so the editor stays open and the
		// stored title stays "later".
		shadowOf(editor).receiveResult(toTitle, Activity.RESULT_OK, new Intent().putExtra("VALUE_KEY", "Urgent"));
		assertFalse(editor.isFinishing());
		assertEquals("later", new TagDAOImpl(ctx).findByTitle("later").getTitle());
	}

	/**
	 * Clicks an item of the list in the most recently shown dialog by position.
	 */
	private void pick(int item) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(items).performItemClick(item);
	}

	@Test
	public void goalEditorSetsLevelAndParentGoal() {
		// Both goals are stored with their default level; only after Run 5k is lowered does Be
		// healthy rank above it.
		Goal life = new Goal();
		life.setTitle("Be healthy");
		long lifeId = new GoalDAOImpl(ctx).insert(life);
		Goal run = new Goal();
		run.setTitle("Run 5k");
		long runId = new GoalDAOImpl(ctx).insert(run);

		Intent in = new Intent(ctx, SelectorEditor.class).putExtra("ENTITY_TYPE", "goal")
				.putExtra("ENTITY_ID", runId).putExtra("HEADER_RES_ID", R.string.editGoal);
		SelectorEditor editor = start(SelectorEditor.class, in);
		// The parent selector stays hidden until a level with some goal above it is chosen.
		assertEquals(View.GONE, editor.findViewById(R.id.sel_contributes_to).getVisibility());
		editor.findViewById(R.id.sel_period_of_time_bottom).performClick();
		// Passing the ordinal assumes the level list follows GoalLevel's declaration order.
		pick(GoalLevel.ShortTerm.ordinal());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.sel_contributes_to).getVisibility());
		editor.findViewById(R.id.sel_contributes_to).performClick();
		pick(0); // the only higher goal
		assertEquals("Be healthy", ((TextView) editor.findViewById(R.id.contributes_to)).getText().toString());
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		Goal saved = new GoalDAOImpl(ctx).findById(runId);
		// The goal stores the level's value(), not its ordinal.
		assertEquals(GoalLevel.ShortTerm.value(), saved.getLevel());
		assertEquals(lifeId, saved.getParent());

		// raising the goal to the parent's level drops the parent
		editor = start(SelectorEditor.class, in);
		editor.findViewById(R.id.sel_period_of_time_middle).performClick();
		pick(GoalLevel.Lifelong.ordinal());
		shadowOf(editor).clickMenuItem(R.id.btn_save);
		assertEquals(0L, new GoalDAOImpl(ctx).findById(runId).getParent());
	}
}
