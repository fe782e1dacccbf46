/*
 * Stops the WebView from forcing a dark rendering of pages.
 */
package cn.selrirex.app;

import android.webkit.WebSettings;

public abstract class DarkModeHelper {

    public static void disableForceDark(WebSettings settings) {
        // 0 is the WebSettings value that turns force dark off, and it needs API 29 or later.
        settings.setForceDark(0);
    }
}
