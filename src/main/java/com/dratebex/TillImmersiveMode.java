/*
 * Full-screen till screens: the status and navigation bars are hidden and come back for a moment
 * when swiped in from the edge. Applying it again changes nothing.
 */
package com.dratebex;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class TillImmersiveMode {
    private TillImmersiveMode() {}

    static void apply(Window window) {
        if (window == null) return;
        // The decor view is made first, since onCreate applies this before setContentView.
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }
}
