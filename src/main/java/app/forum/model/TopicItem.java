package app.forum.model;

import java.util.Date;

/** A row of a topic list: a forum or a topic. */
public class TopicItem {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumId;
    public String forumTitle;
    public String topicId;
    public String title;
    public boolean read;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean strikethrough;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorNameAlt;
    public String authorNameAlt2;
    public Date createdDate;
    public Date updatedDate;
    public String shortContent;
    public String avatarUrl;
    public boolean subscribed;
    public String userId;
    public String threadTag;
    public boolean flagged;
    public String ownerTag;
    public int commentCount;
    public String tagX;
    public String tagY;
}
