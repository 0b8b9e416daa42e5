/*
 * Makes the window draw behind a status bar that is either transparent or coloured from the theme.
 */
package com.misavan.sjrcjf.utils;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

public class StatusBarUtil {
    /**
     * Lays the content out under the status bar, which takes the theme's colorPrimaryDark when
     * useThemeStatusBarColor is true and is transparent otherwise.
     */
    public static void setStatusBar(Activity activity, boolean useThemeStatusBarColor) {
        Window window = activity.getWindow();
        // LAYOUT_STABLE keeps the insets fixed as the bar shows or hides, so the layout does not
        // jump.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        int color = Color.TRANSPARENT;
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks colorPrimaryDark, which leaves the
        // bar transparent.
        if (useThemeStatusBarColor && activity.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)) {
            color = value.data;
        }
        window.setStatusBarColor(color);
    }
}
