package app.util;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts density-independent pixels to pixels, rounded: 150 dp is 300 px at density 2.0.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
