/*
 * A one-constant enum, with no fields or behaviour of its own.
 */
package app.core.model;

/** Features reported to analytics. */
public enum FeatureName {
    FeedArticleView
}
