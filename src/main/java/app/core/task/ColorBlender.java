/*
 * Darkens a colour by scaling red, green and blue by 1 minus fraction, rounding each to the
 * nearest integer.
 */
package app.core.task;

import android.graphics.Color;

public class ColorBlender {

    /**
     * Moves each channel the given fraction of the way towards black (0.20: 20% darker); alpha is
     * kept.
     */
    public static int darken(int color, double fraction) {
        // Example: red 200 with fraction 0.20 becomes round(200 × 0.8) = 160; a fraction of 0
        // returns the same channels.
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep),
                (int) Math.round(Color.blue(color) * keep));
    }
}
