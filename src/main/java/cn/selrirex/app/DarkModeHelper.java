/*
 * Stops the WebView from forcing a dark rendering of pages.
 */
package cn.selrirex.app;

import android.webkit.WebSettings;

public abstract class DarkModeHelper {

    public static void disableForceDark(WebSettings settings) {
        // Needs API 29 or later.
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
