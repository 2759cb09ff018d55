/*
 * Sets up the recent-suggestions provider with its fixed authority. DATABASE_MODE_QUERIES keeps
 * only the query line for each entry.
 */
package app.feed.ui;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries of the feed list's search box. Its authority is the package name plus
 * ".suggestion.provider", as the list saves queries under, in DATABASE_MODE_QUERIES.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.academia.psc.learning.app.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
