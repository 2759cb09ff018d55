/*
 * Recolours a menu item's icon from a colour resource and puts the tinted drawable back on the
 * item.
 */
package app.core.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class IconTinter {

    /**
     * Tints the menu item's icon with a colour resource (e.g. R.color.white). An item without an
     * icon is left alone.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        icon = icon.mutate();
        icon.setTint(ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
