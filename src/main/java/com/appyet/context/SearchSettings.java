/*
 * Reads the search mode from metadata.json's MetadataSetting on every call, so the metadata must
 * already be parsed.
 */
package com.appyet.context;

/**
 * How search is offered: 1 shows the search menu icon, 2 the app bar's search field.
 */
public class SearchSettings {
    private final ApplicationContext context;

    public SearchSettings(ApplicationContext context) {
        this.context = context;
    }

    public int getSearchMode() {
        return context.metadata.MetadataSetting.SearchMode;
    }
}
