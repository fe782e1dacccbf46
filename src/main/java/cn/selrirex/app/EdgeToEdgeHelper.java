/*
 * Lets window content draw behind the system bars.
 */
package cn.selrirex.app;

import android.view.Window;

public abstract class EdgeToEdgeHelper {

    /**
     * Requires API 30 or later, where setDecorFitsSystemWindows exists.
     */
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
