package app.forum.model;

/** One forum of a module's forum tree, kept as a flat list with parent ids. */
public class ForumItem {
    public String forumId;
    /** Never null: the top level's parent is "-1". */
    public String parentForumId = "-1";
    /** A category: always browsed, never opened as a topic list. */
    public boolean isRoot;
    public String title;
    /** Set for a link forum: its address is opened instead of its topics. */
    public String url;
    public boolean isRead = true;
    public boolean subscribed;
    public String forumTitle;
}
