/*
 * Turns the query parameters of a Uri into saved filter preferences. The context, tag, status,
 * folder and goal parameters are each read, their comma-separated titles are resolved to ids, and
 * the result is written as a string under a preference key, or the key is removed. The extras
 * value is appended to every key, so filter sets for different extras stay apart. setFilters calls
 * the five setters in turn. The first exception stops the run and appears as a long toast, which
 * leaves the later filters unchanged.
 */
package com.dg.gtd.android.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.dg.gtd.android.activity.GtdContextList;
import com.dg.gtd.android.activity.StatusList;
import com.dg.gtd.android.activity.TagList;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.enums.Status;

import java.util.ArrayList;
import java.util.List;

public class FilterHelper {
	public static void setFilters(Context ctx, Uri uri, Integer extras) {
		// A null uri returns without touching any preference. A null extras gives an empty key
		// suffix.
		if (uri == null) return;
		try {
			String key_extras = extras == null? "":extras.toString();
			setContext(ctx, uri, key_extras);
			setTag(ctx, uri, key_extras);
			setStatus(ctx, uri, key_extras);
			setFolder(ctx, uri, key_extras);
			setGoal(ctx, uri, key_extras);
		} catch (Exception e) {
			GuiHelper.showMessage(ctx, e.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
	}
	/**
	 * A missing or empty context parameter clears this filter. Each trimmed piece is either 0,
	 * which is kept as 0, or a title looked up by ContextDAOImpl. Unknown titles add -1 only once,
	 * while found ids and 0 may repeat. Example: "Home, 0, Foo, Bar" gives [id of Home, 0, -1].
	 */
	private static void setContext(Context ctx, Uri uri, String key_extras) {
		final String KEY = ctx.getString(R.string.key_pref_filter_on_contexts) + key_extras;
		String context = uri.getQueryParameter("context");
		if (context == null) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		} else if (TextUtils.isEmpty(context)) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		List<Long> contexts = new ArrayList<Long>();
		ContextDAOImpl gtdContextDao = new ContextDAOImpl(ctx);
		String[] pieces = context.split(",");
		for (String piece : pieces) {
			piece = piece.trim();
			if ("0".equals(piece)) {
				contexts.add((long) 0);
			} else {
				GtdContext gtdContext = gtdContextDao.findByTitle(piece);
				if (gtdContext != null) 
					contexts.add(gtdContext.getId());
				else if (!contexts.contains(-1L)) 
					contexts.add((long) -1);
			}
		}
		// Input made only of commas, such as ",,", splits into no pieces. The list then stays
		// empty and the key is removed.
		if (contexts.isEmpty()) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		// GtdContextList.getTokens turns the id list into the stored string.
		String value = GtdContextList.getTokens(contexts);
		ApplUtility.getPreferences(ctx).edit().putString(KEY, value).commit();
	}
	/**
	 * Follows the same steps as setContext, but resolves titles through TagDAOImpl and encodes the
	 * ids with TagList.getTokens.
	 */
	private static void setTag(Context ctx, Uri uri, String key_extras) {
		final String KEY = ctx.getString(R.string.key_pref_filter_on_tags) + key_extras;
		String tag = uri.getQueryParameter("tag");
		if (tag == null) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		} else if (TextUtils.isEmpty(tag)) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		List<Long> tags = new ArrayList<Long>();
		TagDAOImpl tagDao = new TagDAOImpl(ctx);
		String[] pieces = tag.split(",");
		for (String piece : pieces) {
			piece = piece.trim();
			if ("0".equals(piece)) {
				tags.add((long) 0);
			} else {
				Tag gtdTags = tagDao.findByTitle(piece);
				if (gtdTags != null) 
					tags.add(gtdTags.getId());
				else if (!tags.contains(-1L)) 
					tags.add((long) -1);
			}
		}
		if (tags.isEmpty()) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		String value = TagList.getTokens(tags);
		ApplUtility.getPreferences(ctx).edit().putString(KEY, value).commit();
	}
	private static void setStatus(Context ctx, Uri uri, String key_extras) {
		final String KEY = ctx.getString(R.string.key_pref_filter_on_status) + key_extras;
		String status = uri.getQueryParameter("status");
		if (status == null) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		} else if (TextUtils.isEmpty(status)) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		List<Long> statusList = new ArrayList<Long>();
		String[] pieces = status.split(",");
		for (String piece : pieces) {
			piece = piece.trim();
			if ("0".equals(piece)) {
				statusList.add((long) 0);
			} else {
				// A piece matches a status when it equals, ignoring case, the app string resource
				// named after that enum constant. -1 means nothing matched.
				long loc_status = -1;
				for (Status s : Status.values()) {
					// If no string resource has that name, getIdentifier returns 0 and getString
					// throws; setFilters reports the exception as a toast.
					String loc_name = ctx.getString(ctx.getResources().getIdentifier(s.name(), "string", ctx.getPackageName()));
					if (loc_name != null
							&& loc_name.equalsIgnoreCase(piece)) {
						loc_status = s.value();
						break;
					}
				}
				// Here every status value, not only -1, is added at most once. Example: "Done,
				// done" gives one entry.
				if (!statusList.contains(loc_status)) 
					statusList.add(loc_status);
			}
		}
		if (statusList.isEmpty()) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		String value = StatusList.getTokens(statusList);
		ApplUtility.getPreferences(ctx).edit().putString(KEY, value).commit();
	}
	/**
	 * Resolves titles as setContext does but stores only the first entry. Example: "Health, Work"
	 * stores only the id of Health, and "Nope, Work" stores -1.
	 */
	private static void setGoal(Context ctx, Uri uri, String key_extras) {
		final String KEY = ctx.getString(R.string.key_pref_filter_on_goals_str) + key_extras;
		String goal = uri.getQueryParameter("goal");
		if (goal == null) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		} else if (TextUtils.isEmpty(goal)) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		List<Long> goals = new ArrayList<Long>();
		GoalDAOImpl goalDao = new GoalDAOImpl(ctx);
		String[] pieces = goal.split(",");
		for (String piece : pieces) {
			piece = piece.trim();
			if ("0".equals(piece)) {
				goals.add((long) 0);
			} else {
				Goal gtdGoal = goalDao.findByTitle(piece);
				if (gtdGoal != null) 
					goals.add(gtdGoal.getId());
				else if (!goals.contains(-1L)) 
					goals.add((long) -1);
			}
		}
		if (goals.isEmpty()) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		String value = Long.toString(goals.get(0));
		ApplUtility.getPreferences(ctx).edit().putString(KEY, value).commit();
	}
	/**
	 * Uses the same single-value rule as setGoal, with titles looked up through FolderDAOImpl.
	 * Example: "0,Inbox" stores 0.
	 */
	private static void setFolder(Context ctx, Uri uri, String key_extras) {
		final String KEY = ctx.getString(R.string.key_pref_filter_on_folders_str) + key_extras;
		String folder = uri.getQueryParameter("folder");
		if (folder == null) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		} else if (TextUtils.isEmpty(folder)) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		List<Long> folders = new ArrayList<Long>();
		FolderDAOImpl folderDao = new FolderDAOImpl(ctx);
		String[] pieces = folder.split(",");
		for (String piece : pieces) {
			piece = piece.trim();
			if ("0".equals(piece)) {
				folders.add((long) 0);
			} else {
				Folder gtdFolder = folderDao.findByTitle(piece);
				if (gtdFolder != null) 
					folders.add(gtdFolder.getId());
				else if (!folders.contains(-1L)) 
					folders.add((long) -1);
			}
		}
		if (folders.isEmpty()) {
			ApplUtility.getPreferences(ctx).edit().remove(KEY).commit();
			return;
		}
		String value = Long.toString(folders.get(0));
		ApplUtility.getPreferences(ctx).edit().putString(KEY, value).commit();
	}
}
