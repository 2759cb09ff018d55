package com.appyet.context;

import android.graphics.Color;

import com.academia.psc.learning.app.R;
import com.appyet.metadata.MetadataTheme;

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
        return Color.parseColor(getTheme().AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return context.getResources().getColor(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return context.getResources().getColor(R.color.explore_badge_text_color);
    }
}
