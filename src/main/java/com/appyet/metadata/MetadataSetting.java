/*
 * Feature switches of the configuration: four flags and a search mode number.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    // 1 shows the search menu icon, 2 the app bar's search field
    public int SearchMode;
}
