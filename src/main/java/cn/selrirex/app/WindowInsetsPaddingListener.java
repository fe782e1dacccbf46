/*
 * Pads a view so its content clears the system bars, the display cutout and the on-screen
 * keyboard, then returns the insets unchanged. On API 30 and above, left, top and right come from
 * the combined system-bar and cutout insets. Bottom takes the larger of that value and the
 * keyboard height, so a 48 px navigation bar with an 800 px keyboard gives 800. Older versions use
 * the system window insets instead.
 */
package cn.selrirex.app;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            left = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).left;
            top = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top;
            right = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).right;
            int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            bottom = Math.max(insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom, keyboard);
        } else {
            //noinspection deprecation
            left = insets.getSystemWindowInsetLeft();
            //noinspection deprecation
            top = insets.getSystemWindowInsetTop();
            //noinspection deprecation
            right = insets.getSystemWindowInsetRight();
            //noinspection deprecation
            bottom = Math.max(insets.getSystemWindowInsetBottom(), 0);
        }
        view.setPadding(left, top, right, bottom);
        return insets;
    }
}
