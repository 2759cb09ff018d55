package app.forum.model;

import java.util.ArrayList;
import java.util.List;

/** One page of the inbox. */
public class ConversationPage {
    public List<ForumConversation> conversations = new ArrayList<>();
}
