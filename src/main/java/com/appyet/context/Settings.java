/*
 * Wraps a private SharedPreferences file named "settings" with typed getters and setters for the
 * feed list's options. Every getter passes the same default that loadDefaults writes, so reads
 * agree whether or not loadDefaults has run. Setters use apply, so the next getter sees the new
 * value at once while the disk write happens in the background.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class Settings {
    // feed data: keys and their defaults; the sort order indexes R.array.sortarticleby_entries
    public static final int SORT_NEWEST_FIRST = 0;
    /**
     * These values also index DatabaseHelper's SORT_ORDERS: 0 is newest first, 1 oldest first, 2
     * by title. Changing one means reordering that array too.
     */
    public static final int SORT_OLDEST_FIRST = 1;
    public static final int SORT_TITLE = 2;
    private static final String SORT_ORDER = "SortOrder";
    private static final String HIDE_READ = "HideRead";
    private static final String CONFIRM_ACTIONS = "ConfirmActions";
    private static final String MARK_READ_ON_STAR = "MarkReadOnStar";
    private static final String DEFAULT_LAYOUT = "DefaultLayout";
    private static final int DEFAULT_SORT_ORDER = SORT_NEWEST_FIRST;
    private static final boolean DEFAULT_HIDE_READ = false;
    private static final boolean DEFAULT_CONFIRM_ACTIONS = true;
    private static final boolean DEFAULT_MARK_READ_ON_STAR = false;
    private static final String DEFAULT_DEFAULT_LAYOUT = "LIST";

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // feed data
    /** Writes the default of every feed setting that has no value yet. */
    public void loadDefaults() {
        // One editor and one apply, so all missing defaults are written together. Keys that
        // already hold a value, including ones the user changed, are never overwritten.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(SORT_ORDER)) editor.putInt(SORT_ORDER, DEFAULT_SORT_ORDER);
        if (!prefs.contains(HIDE_READ)) editor.putBoolean(HIDE_READ, DEFAULT_HIDE_READ);
        if (!prefs.contains(CONFIRM_ACTIONS)) editor.putBoolean(CONFIRM_ACTIONS, DEFAULT_CONFIRM_ACTIONS);
        if (!prefs.contains(MARK_READ_ON_STAR)) editor.putBoolean(MARK_READ_ON_STAR, DEFAULT_MARK_READ_ON_STAR);
        if (!prefs.contains(DEFAULT_LAYOUT)) editor.putString(DEFAULT_LAYOUT, DEFAULT_DEFAULT_LAYOUT);
        editor.apply();
    }

    public int getSortOrder() {
        return prefs.getInt(SORT_ORDER, DEFAULT_SORT_ORDER);
    }

    /**
     * There is no range check, so a value outside 0..2 is stored as is. DatabaseHelper then falls
     * back to newest first when it reads that value.
     */
    public void setSortOrder(int sortOrder) {
        prefs.edit().putInt(SORT_ORDER, sortOrder).apply();
    }

    public boolean isHideRead() {
        return prefs.getBoolean(HIDE_READ, DEFAULT_HIDE_READ);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    public boolean isConfirmActions() {
        return prefs.getBoolean(CONFIRM_ACTIONS, DEFAULT_CONFIRM_ACTIONS);
    }

    public boolean isMarkReadOnStar() {
        return prefs.getBoolean(MARK_READ_ON_STAR, DEFAULT_MARK_READ_ON_STAR);
    }

    public String getDefaultLayout() {
        return prefs.getString(DEFAULT_LAYOUT, DEFAULT_DEFAULT_LAYOUT);
    }
}
