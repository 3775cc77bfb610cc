package com.dg.gtd.android.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent searches that Search saves and offers them as suggestions: query plus a
 * second line. Authority and mode are the pair Search uses with SearchRecentSuggestions.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {

	private static final String AUTHORITY = "com.dg.gtd.android.search.SearchProvider";
	private static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public SearchProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
