/*
 * Colours the status bar from the current theme's action bar colour and picks light or dark status
 * bar icons to match.
 */
package app.feed.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.appyet.context.ApplicationContext;

import app.core.task.ColorBlender;
import app.util.ColorUtils;

public class StatusBarUtils {

    /**
     * Styles the status bar after the theme's action bar colour: the colour 20% darker, with dark
     * icons when the action bar takes dark icons.
     */
    public static void apply(Activity activity) {
        // ActionBarBgColor is a colour string; Color.parseColor throws IllegalArgumentException
        // when it cannot read it.
        String barColor = ((ApplicationContext) activity.getApplication()).themeManager.getTheme().ActionBarBgColor;
        Window window = activity.getWindow();
        window.setStatusBarColor(ColorBlender.darken(Color.parseColor(barColor), 0.20));
        // A light status bar appearance means dark icons. They are chosen whenever
        // ColorUtils.getContrastColor gives anything but white for the bar colour.
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(ColorUtils.getContrastColor(barColor) != Color.WHITE);
    }
}
