/*
 * Stores modules, feeds and feed items in SQLite at version 1, seeding the Module and Feed tables
 * from metadata.json the first time the database is opened. Item lists go through loadItems, which
 * adds the rules every list shares: not deleted, belonging to a stored feed, optionally unread
 * only, the user's sort order, and paging. queryItems then maps the rows to FeedItem objects, each
 * joined in memory with its Feed. Writes are single-column updates by id, and the multi-item
 * writes run inside one transaction. Ids and search terms are bound as arguments, while where
 * clauses and metadata.json queries become part of the SQL text itself.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import app.feed.model.FeedGroupData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database. On first start the modules of metadata.json are written to it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * This order fixes the cursor indexes 0 to 5 that queryModules reads.
     */
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, JsonData";
    // feed data
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, ImageLink, EnclosureLink,"
            + " EnclosureType, EnclosureLength, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    /**
     * Indexed by the Settings sort order. Items without a PubDate sort by when they were stored.
     * FeedItemId breaks ties so that LIMIT/OFFSET pages neither repeat nor skip rows.
     */
    private static final String[] SORT_ORDERS = {
            "COALESCE(PubDate, CreateDate) DESC, FeedItemId DESC",
            "COALESCE(PubDate, CreateDate) ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId ASC"};

    private final ApplicationContext context;

    public DatabaseHelper(ApplicationContext context) {
        // The database is version 1 and onUpgrade is empty, so raising the version alone leaves
        // the existing tables unchanged.
        super(context, "app.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        // onCreate runs on the first open of the database, so context.metadata must be parsed
        // before the first database access.
        for (MetadataModule md : context.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", md.Id);
            values.put("Guid", md.Guid);
            values.put("Name", md.Name);
            values.put("Type", md.Type);
            values.put("Layout", md.Layout);
            values.put("JsonData", md.JsonData);
            db.insert("Module", null, values);
        }
        // feed data: the feeds of metadata.json and their items
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT)");
        // With AUTOINCREMENT, ids of removed rows are never reused. The flag columns cannot be
        // null and start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, CreateDate INTEGER)");
        // Almost every item query filters by FeedId, either directly or through a subquery on
        // Feed.
        db.execSQL("CREATE INDEX FeedItemFeedId ON FeedItem (FeedId)");
        // Feed rows carry their module id, which ties items to modules in loadModuleItems,
        // deleteModuleItems and unsubscribe.
        for (MetadataModuleFeed mf : context.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", mf.Id);
            values.put("ModuleId", mf.ModuleId);
            values.put("Guid", mf.Guid);
            values.put("Title", mf.Title);
            values.put("Link", mf.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        return queryModules(null, null);
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        // ModuleId is the primary key, so at most one row matches; when no row matches the result
        // is null.
        return modules.isEmpty() ? null : modules.get(0);
    }

    /** Keeps the layout the feed list shows the module in. */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        // An unknown id updates nothing and raises no error.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<Module>();
        // Ordered by ModuleId, so getModules returns the modules in id order.
        Cursor c = getReadableDatabase().query("Module", MODULE_COLUMNS.split(", "), where, args, null, null, "ModuleId");
        try {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(0));
                module.setGuid(c.getString(1));
                module.setName(c.getString(2));
                module.setType(c.getString(3));
                module.setLayout(c.getString(4));
                module.setJsonData(c.getString(5));
                modules.add(module);
            }
        } finally {
            c.close();
        }
        return modules;
    }

    // feed data

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<Feed>();
        Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink FROM Feed ORDER BY FeedId", null);
        try {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(0));
                // ModuleId may be null in the table, so it is read as a nullable Long.
                feed.setModuleId(c.isNull(1) ? null : c.getLong(1));
                feed.setGuid(c.getString(2));
                feed.setTitle(c.getString(3));
                feed.setLink(c.getString(4));
                feed.setImageLink(c.getString(5));
                feeds.add(feed);
            }
        } finally {
            c.close();
        }
        return feeds;
    }

    /** The items of the module's feeds. */
    public List<FeedItem> loadModuleItems(Long moduleId, long limit, long offset) {
        // Items are tied to the module through their feeds' ModuleId rather than through a column
        // on the item.
        return loadItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    /** The items whose title or text holds the term. */
    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Escapes the LIKE wildcards so the term matches literally. Backslashes are escaped first;
        // otherwise the escapes added for % and _ would be doubled. For example, 50%_off becomes
        // %50\%\_off%.
        String like = "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // The same pattern is bound twice, once for each placeholder.
        return loadItems("Title LIKE ? ESCAPE '\\' OR Description LIKE ? ESCAPE '\\'", args(like, like), limit, offset);
    }

    /** The items of the group's feeds. */
    public List<FeedItem> loadGroupItems(FeedGroupData group, long limit, long offset) {
        // One placeholder per feed id in the group; three feeds give FeedId IN (?, ?, ?).
        return loadItems("FeedId IN (" + placeholders(group.feeds.size()) + ")", args(group.feeds.toArray()), limit, offset);
    }

    /** The items that match the where clause and have one of the given ids (the downloaded ones). */
    public List<FeedItem> loadDownloadItems(String where, List<Long> feedItemIds, long limit, long offset) {
        // No ids means nothing is downloaded, so no query is run at all.
        if (feedItemIds == null || feedItemIds.isEmpty()) return new ArrayList<FeedItem>();
        // The caller's clause is parenthesised so that an OR inside it cannot escape the AND with
        // the id list.
        return loadItems("(" + where + ") AND FeedItemId IN (" + placeholders(feedItemIds.size()) + ")", args(feedItemIds.toArray()), limit, offset);
    }

    public List<FeedItem> loadAllItems(long limit, long offset) {
        // Passes a fresh mutable list because loadItems appends the limit and the offset to it.
        return loadItems(null, new ArrayList<String>(), limit, offset);
    }

    /** The items that match a query of metadata.json (a where clause over the FeedItem table). */
    public List<FeedItem> loadQueryItems(String query, long limit, long offset) {
        return loadItems(query, new ArrayList<String>(), limit, offset);
    }

    /** Fresh copies of the stored items among the given ones (nulls and unsaved items are left out). */
    public List<FeedItem> reloadItems(List<FeedItem> items) {
        List<Object> ids = new ArrayList<Object>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) ids.add(item.getFeedItemId());
        }
        if (ids.isEmpty()) return new ArrayList<FeedItem>();
        // Bypasses loadItems, so deleted, read and feedless items come back too, with no ORDER BY.
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", args(ids.toArray()));
    }

    public void setStarred(Long feedItemId, boolean starred) {
        updateItem(feedItemId, "IsStar", starred ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean read) {
        // Only the item's id is used; the isRead field of the passed object is not changed.
        updateItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setPlaybackPosition(Long feedItemId, long position) {
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    /** True deletes the item (it leaves the lists), false restores it. */
    public void setDeleted(FeedItem item, boolean deleted) {
        updateItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    /** True deletes the items, false restores them; returns how many changed. */
    public int markItemsDeleted(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // One transaction for the whole list: the updates commit together, or none do if one
        // throws. updateItem gets the same writable database, so its updates join this
        // transaction.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    // update returns the number of rows matched, so an id that is no longer stored
                    // adds 0 to the count.
                    count += updateItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks read every item of the module (for a FeedGroup module: of the group's feeds). */
    public void deleteModuleItems(Long moduleId) {
        // For a FeedGroup module, the module's JsonData lists the feeds. Other modules own their
        // feeds through Feed.ModuleId.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            // A group without feeds marks nothing, and returns before an empty IN list is built.
            if (group == null || group.feeds == null || group.feeds.isEmpty()) return;
            markRead("FeedId IN (" + placeholders(group.feeds.size()) + ")", args(group.feeds.toArray()));
        } else {
            // An unknown module also lands here and marks only the items of feeds that still carry
            // its id.
            markRead("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId));
        }
    }

    /** Marks read every item that the query of metadata.json matches. */
    public void deleteQueryItems(String query) {
        // The query text is inserted into the where clause as is, with no bound arguments.
        markRead(query, null);
    }

    /** Marks the given items read; the list may hold nulls. */
    public void removeItems(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Sets IsRead only and removes no rows. The items stay in the lists unless read
                // items are hidden.
                if (item != null && item.getFeedItemId() != null) updateItem(item.getFeedItemId(), "IsRead", 1);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Removes the module and its feeds; their items too when deleteItems (else clearCache drops them). */
    public void unsubscribe(Long moduleId, boolean deleteItems) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(moduleId)};
        db.beginTransaction();
        try {
            // Items are removed first, while their Feed rows still exist for the subquery to find.
            if (deleteItems) db.delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", id);
            db.delete("Feed", "ModuleId = ?", id);
            db.delete("Module", "ModuleId = ?", id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Drops the stored items that belong to no feed (of unsubscribed feeds, or of previews). */
    public void clearCache() {
        // Removes, for example, the items left by unsubscribe(id, false). loadItems already hides
        // such items before they are removed.
        getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    /**
     * Stores the item under its feed unless the feed already has it (same guid, or same link when it
     * has no guid); either way the item gets the stored id. True when it was new.
     */
    public synchronized boolean saveFeedItem(FeedItem item) {
        // The method is synchronized, so two threads saving the same item cannot both miss the
        // lookup below and insert it twice.
        SQLiteDatabase db = getWritableDatabase();
        String feedId = String.valueOf(item.getFeed().getFeedId());
        // The guid takes precedence, and the link is the key only when the guid is null. With guid
        // null and link L, the lookup is for a row in the same feed whose Link is L.
        String keyColumn = item.getGuid() != null ? "Guid" : "Link";
        String key = item.getGuid() != null ? item.getGuid() : item.getLink();
        // With neither a guid nor a link there is no key, so the item is always inserted as new.
        if (key != null) {
            Cursor c = db.rawQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND " + keyColumn + " = ?", new String[]{feedId, key});
            try {
                if (c.moveToFirst()) {
                    // The stored id is copied onto the item, but the stored row is not updated
                    // with the item's new data.
                    item.setFeedItemId(c.getLong(0));
                    return false;
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("ImageLink", item.getImageLink());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        values.put("IsRead", item.getIsRead() ? 1 : 0);
        values.put("IsStar", item.getIsStar() ? 1 : 0);
        values.put("IsDeleted", item.getIsDeleted() ? 1 : 0);
        // CreateDate is set only here; it orders items that have no PubDate.
        values.put("CreateDate", System.currentTimeMillis());
        // insert returns the new row id, or -1 when the row could not be written, and either value
        // is set on the item.
        item.setFeedItemId(db.insert("FeedItem", null, values));
        return true;
    }

    /** The shown items: of stored feeds, not deleted, unread only when hiding read, in the chosen order. */
    private List<FeedItem> loadItems(String where, List<String> args, long limit, long offset) {
        StringBuilder sql = new StringBuilder("SELECT ").append(ITEM_COLUMNS)
                .append(" FROM FeedItem WHERE IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed)");
        // The settings are read on every call, so a changed setting applies to the next page
        // loaded.
        if (context.settings.isHideRead()) sql.append(" AND IsRead = 0");
        // The caller's clause is parenthesised so that its ORs stay inside it.
        if (where != null) sql.append(" AND (").append(where).append(")");
        int sortOrder = context.settings.getSortOrder();
        // A stored order outside the array falls back to newest first; an order of 5 uses
        // SORT_ORDERS[0].
        sql.append(" ORDER BY ").append(SORT_ORDERS[sortOrder >= 0 && sortOrder < SORT_ORDERS.length ? sortOrder : 0]);
        // The limit and the offset are bound last, after any arguments of the where clause,
        // matching their position in the SQL. Page 3 with 20 items per page passes limit 20 and
        // offset 40.
        sql.append(" LIMIT ? OFFSET ?");
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return queryItems(sql.toString(), args);
    }

    private List<FeedItem> queryItems(String sql, List<String> args) {
        // All feeds are loaded once per query, so each row's Feed is a map lookup instead of
        // another query.
        Map<Long, Feed> feeds = new HashMap<Long, Feed>();
        for (Feed feed : getFeeds()) feeds.put(feed.getFeedId(), feed);
        List<FeedItem> items = new ArrayList<FeedItem>();
        Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                Feed feed = feeds.get(c.getLong(1));
                // A row whose feed is gone, which only reloadItems can return, gets a bare Feed
                // that holds just its id.
                if (feed == null) {
                    feed = new Feed();
                    feed.setFeedId(c.getLong(1));
                }
                item.setFeed(feed);
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                item.setPubDate(c.isNull(6) ? null : new Date(c.getLong(6)));
                item.setImageLink(c.getString(7));
                item.setEnclosureLink(c.getString(8));
                item.setEnclosureType(c.getString(9));
                item.setEnclosureLength(c.isNull(10) ? null : c.getLong(10));
                item.setEnclosureDuration(c.isNull(11) ? null : c.getLong(11));
                // A null position leaves the item's current value untouched.
                if (!c.isNull(12)) item.setEnclosureCurrentPosition(c.getLong(12));
                item.setIsRead(c.getInt(13) != 0);
                item.setIsStar(c.getInt(14) != 0);
                item.setIsDeleted(c.getInt(15) != 0);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    private int updateItem(Long feedItemId, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows matched, which is 0 for an unknown id.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private void markRead(String where, List<String> args) {
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // Items already marked deleted are left as they are.
        getWritableDatabase().update("FeedItem", values, "IsDeleted = 0 AND (" + where + ")",
                args == null ? null : args.toArray(new String[0]));
    }

    /**
     * Each value goes through String.valueOf, so a Long id of 7 becomes "7" and a null becomes
     * "null".
     */
    private static List<String> args(Object... values) {
        List<String> args = new ArrayList<String>();
        for (Object value : values) args.add(String.valueOf(value));
        return args;
    }

    /**
     * A count of 3 gives "?, ?, ?", and a count of 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ", ?");
        return sb.toString();
    }
}
