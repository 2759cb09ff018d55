package app.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Returns Color.WHITE when the given background colour (for example "#3F51B5") is dark enough
     * to need white icons and text on it, and Color.BLACK otherwise. An unparseable string throws
     * IllegalArgumentException, as Color.parseColor does.
     */
    public static int getContrastColor(String colorString) {
        int color = Color.parseColor(colorString);
        // Below this luminance white contrasts more with the colour than black does.
        if (androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.179) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    /**
     * Moves each channel half way towards white; alpha is kept.
     */
    public static int brighten(int color) {
        return Color.argb(Color.alpha(color),
                (Color.red(color) + 255) / 2,
                (Color.green(color) + 255) / 2,
                (Color.blue(color) + 255) / 2);
    }
}
