/*
 * Forwards web-layer events to MainActivity, with kind choosing the handling. Kind 0 opens a URL
 * externally, and kind 1 blocks the page and shows the error page. Kind 2 unblocks and clears the
 * bridge document when navigation reaches the main or welcome URL. Any other kind tears down the
 * reported WebView and rebuilds it together with a fresh bridge.
 */
package cn.selrirex.app;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.function.Consumer;

public final class ActivityEventConsumer implements Consumer {
    public final int kind;
    public final MainActivity activity;

    public ActivityEventConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object event) {
        MainActivity target = activity;
        switch (kind) {
            case 0:
                String url = (String) event;
                target.openExternal(url);
                return;
            case 1:
                // blocked stays true until kind 2 sees a main or welcome URL, and while it is set,
                // onProgressChanged will not hide the splash.
                target.blocked = true;
                target.hideSplash();
                if (target.errorPage != null) target.errorPage.setVisibility(View.VISIBLE);
                return;
            case 2:
                String navigationUrl = (String) event;
                if (target.router.isMainUrl(navigationUrl) || target.router.isWelcomeUrl(navigationUrl)) {
                    target.blocked = false;
                    if (target.bridge != null) target.bridge.clearDocument();
                }
                return;
            default:
                WebView renderer = (WebView) event;
                // An event for a WebView that has already been replaced is ignored, so a stale
                // report cannot destroy the current view.
                if (renderer != target.webView) return;
                // The listener is detached before the old view is destroyed, and the replacement
                // goes in at index 0, beneath any existing children of root.
                if (target.bridge != null) target.bridge.detachListener();
                target.root.removeView(renderer);
                renderer.destroy();
                WebView replacement = new WebView(target);
                target.webView = replacement;
                target.configureWebView(replacement);
                target.root.addView(target.webView, 0);
                // The new bridge reuses router and bridgeState, takes the current foreground
                // state, and shows a warning toast if its listener cannot attach.
                target.bridge = new NativeBridge(
                        target,
                        target.webView,
                        target.router,
                        new BridgeRequestHandler(1, target),
                        target.bridgeState);
                target.bridge.setForeground(target.resumed);
                if (!target.bridge.attachListener()) {
                    Toast.makeText(target, R.string.bridge_warning, Toast.LENGTH_LONG).show();
                }
                // After a rebuild the page stays blocked and the error page is shown, as in kind
                // 1.
                target.blocked = true;
                target.hideSplash();
                if (target.errorPage != null) target.errorPage.setVisibility(View.VISIBLE);
                return;
        }
    }
}
