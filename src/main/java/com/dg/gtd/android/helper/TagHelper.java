/*
 * Turns stored tag id strings into readable, comma-separated tag titles, using a map of all tags
 * keyed by id.
 */
package com.dg.gtd.android.helper;

import android.content.Context;

import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.common.model.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TagHelper {
	public static Map<Long, Tag> getTagMap(Context ctx) {
		Map<Long, Tag> tags = new HashMap<Long, Tag>();
		TagDAOImpl tagDao = new TagDAOImpl(ctx);
		List<Tag> tagList = tagDao.findAll();
		// The DAO is destroyed as soon as the list is read, so each call builds and discards its
		// own DAO.
		tagDao.destroy();
		for (Tag t : tagList) {
			tags.put(t.getId(), t);
		}
		return tags;
	}
	public static String parseTag(Context ctx, String tagString) {
		Map<Long, Tag> tags = getTagMap(ctx);
		StringBuilder tag_result = new StringBuilder();
		// Splits on either delimiter character and skips empty tokens. Each token must parse as a
		// long, or a NumberFormatException escapes. Example: "|3|0|" with tag 3 titled Work gives
		// "Work, " followed by the no-tag label.
		StringTokenizer st = new StringTokenizer(tagString, "|\u00ac");
		while (st.hasMoreElements()) {
			String b_tag = (String) st.nextElement();
			Tag u_tag = tags.get(Long.parseLong(b_tag));
			// An id not found in the map shows the no-tag label for 0 and ??? for any other value.
			if (u_tag == null) {
				if ("0".equals(b_tag))
					tag_result.append(ctx.getString(R.string.btn_no_tag));
				else
					tag_result.append("???");
			} else {
				tag_result.append(u_tag.getTitle());
			}
			if ((tag_result.length() > 0)
					&& (st.hasMoreElements()))
				tag_result.append(", ");
		}
		return tag_result.toString();
	}
}
