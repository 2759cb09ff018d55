/*
 * Holds the outcome of a forum action, and builds the public addresses of a forum and its topics
 * from a module's configured endpoint.
 */
package app.forum.api;

import app.forum.model.ForumModule;

/** Results of forum actions, and the web address of a topic. */
public class ApiResponse {

    /** The outcome of an action; errorMessage is the server's text when it refused. */
    public static class ActionResult {
        public boolean success;
        public String errorMessage;

        public ActionResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /** The topic's web address on the forum's site. */
    public static String buildShareText(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // With forumId 3 and topicId 7 this is the site address followed by
        // /viewtopic.php?f=3&t=7.
        return siteUrl(module) + "/viewtopic.php?f=" + forumId + "&t=" + topicId;
    }

    /** The forum's site: its XML-RPC address without the plugin's folder. */
    public static String siteUrl(ForumModule module) {
        String url = module.url;
        int plugin = url.indexOf("/mobiquo/");
        // Everything from the first /mobiquo/ on is cut. Without it, trailing slashes are stripped
        // instead, so "a/forum//" gives "a/forum".
        return plugin >= 0 ? url.substring(0, plugin) : url.replaceAll("/+$", "");
    }
}
