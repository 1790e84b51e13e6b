/*
 * Sets the window's system UI flags for two things: drawing behind a transparent status bar, and
 * the icon colour. The two calls can come in either order, because each one keeps the other's
 * flag.
 */
package com.pelrotec.hbgk.status_utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Status bar look: content drawn under a transparent bar, and dark or light bar icons. */
public class StatusBarHelper {

    /** Lets the content run under a transparent status bar; keeps the icon colour chosen before. */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // Keeps only the light-bar bit, so every other system UI flag set before is dropped; e.g.
        // flags LIGHT_STATUS_BAR plus HIDE_NAVIGATION become LAYOUT_FULLSCREEN | LAYOUT_STABLE |
        // LIGHT_STATUS_BAR.
        int light = decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | light);
    }

    /** dark true: dark status icons (for a light bar); false: light icons. */
    public static void setLightMode(Activity activity, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 on; on older systems the icons stay
        // as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
