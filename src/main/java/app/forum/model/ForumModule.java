package app.forum.model;

import java.util.List;

/** The forum of one module: its address, forum tree, session and the server's options. */
public class ForumModule {
    public long moduleId;
    /** The forum's XML-RPC address. */
    public String url;
    public List<ForumItem> items;
    /** Null until the module's details are loaded (after sign-in). */
    public List<TopicData> topicList;
    public boolean signedIn;
    public boolean readTracking;
    public boolean searchable;
    public String userName;
    public String userId;

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isReadTrackingEnabled() {
        return readTracking;
    }

    /** Whether guests may search. */
    public boolean isSearchable() {
        return searchable;
    }
}
