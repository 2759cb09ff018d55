/*
 * Theme settings: a dark flag and three colours kept as strings.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String AccentColor;
}
