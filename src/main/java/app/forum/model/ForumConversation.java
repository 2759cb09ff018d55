package app.forum.model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation of the inbox. */
public class ForumConversation {
    public String id;
    public String title;
    /** The starter's user id, a key of users. */
    public String author;
    /** The participants as the server sends them: id -> {username: byte[], icon_url: String}. */
    public HashMap<String, Object> users;
    public Date date;
}
