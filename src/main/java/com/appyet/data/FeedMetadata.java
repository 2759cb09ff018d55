/*
 * Holds the feed lookups the screens share and resolves a FeedQuery module to its SQL. The
 * module's guid picks the configured MetadataModule, whose Id picks a MetadataModuleFeedSql, and
 * the database runs that Query with paging.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the screens know of, their metadata by feed id, and the items of FeedQuery modules. */
public class FeedMetadata {
    public List<Feed> feeds;
    /**
     * A Hashtable, so neither a null id nor a null value can be stored; the keys are feed ids.
     */
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
    public Hashtable<Long, MetadataModuleFeed> metadataByFeedId = new Hashtable<Long, MetadataModuleFeed>();

    private final ApplicationContext appContext;

    public FeedMetadata(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the query that metadata.json gives the module (MetadataModuleFeedSqls), paged. */
    public List<FeedItem> loadFeedQuery(Module module, long limit, long offset) {
        for (MetadataModule md : appContext.metadata.MetadataModules) {
            if (md.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == md.Id) {
                        // Returns at the first query whose ModuleId matches, so a second query for
                        // the same module is never run.
                        return appContext.database.loadQueryItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        // Reached when no module has that guid or the module has no query; the caller gets a fresh
        // empty list.
        return new ArrayList<FeedItem>();
    }
}
