/*
 * Eight plain constants, with no fields or behaviour of their own.
 */
package app.core.model;

/** What a forum topic list shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
