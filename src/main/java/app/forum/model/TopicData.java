package app.forum.model;

import java.util.Date;

/** A topic as the forum server lists it. */
public class TopicData {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean ignored;
    public boolean read;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorNameAlt;
    public String authorNameAlt2;
    public String userId;
    public Date createdDate;
    public Date updatedDate;
    public String shortContent;
    public String avatarUrl;
    public String threadTag;
    public boolean flagged;
    public String ownerTag;
    public int localFlag;
    public String tagX;
    public String tagY;
}
