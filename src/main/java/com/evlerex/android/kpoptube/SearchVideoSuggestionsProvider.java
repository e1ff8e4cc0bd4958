/*
 * Provides recent-search suggestions that store only the query line, under a fixed authority.
 * Static helpers record a query or wipe the history through SearchRecentSuggestions, using the
 * same authority and mode as the provider.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

public class SearchVideoSuggestionsProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Must equal the authority this provider is registered under, or saved queries will not reach
	 * it.
	 */
	public final static String AUTHORITY = "com.evlerex.android.kpoptube.SearchVideoSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchVideoSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

	public static void saveRecentQuery(Context context, String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, AUTHORITY, MODE);
		// The second line is null because DATABASE_MODE_QUERIES stores only the query text.
		suggestions.saveRecentQuery(query, null);
	}

	public static void clearRecentQueries(Context context) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, AUTHORITY, MODE);
		suggestions.clearHistory();		
	}
}
