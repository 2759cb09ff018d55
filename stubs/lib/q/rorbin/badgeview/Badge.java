// Stand-in for the interface q.rorbin.badgeview.Badge of the badge view library (qstumn
// BadgeView), which Maven Central does not serve. Only the members the app calls on a Badge.
package q.rorbin.badgeview;

public interface Badge {
    Badge setBadgeText(String text);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    void hide(boolean animate);
}
