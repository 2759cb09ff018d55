/*
 * One configured module; FeedMetadata finds it by Guid and its query by Id.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
    // the forum's address, for a module of type Forum
    public String Url;
}
