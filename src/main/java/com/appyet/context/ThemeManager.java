/*
 * Reads the theme from metadata.json's MetadataTheme on every call and turns its colour strings
 * into colour ints. Badge colours come from the app's resources instead.
 */
package com.appyet.context;

import android.graphics.Color;

import com.academia.psc.learning.app.R;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The app's theme: the dark flag and the colours of metadata.json's MetadataTheme.
 */
public class ThemeManager {
    private final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public MetadataTheme getTheme() {
        return context.metadata.MetadataTheme;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDark;
    }

    public int getAccentColor() {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for anything it cannot parse.
        return Color.parseColor(getTheme().AccentColor);
    }

    /** Gives a snackbar the theme's accent colour for its action. */
    public void attachSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(getAccentColor());
    }

    public int getBadgeBackgroundColor() {
        return context.getResources().getColor(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return context.getResources().getColor(R.color.explore_badge_text_color);
    }
}
