/*
 * Sets a window's display-cutout mode, guarded so the field is written only on Android 9 and
 * later, where it exists.
 */
package ir.aldalin.game.android;

import android.view.WindowManager;

final class WindowLayoutHelper {
    private WindowLayoutHelper() {
    }

    static void setLayoutInDisplayCutoutMode(
        WindowManager.LayoutParams params,
        int layoutInDisplayCutoutMode
    ) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
        }
    }
}
