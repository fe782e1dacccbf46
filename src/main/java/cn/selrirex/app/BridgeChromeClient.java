/*
 * Connects WebView chrome events to MainActivity. A file chooser request opens a system content
 * picker under request code 4101, and page permission requests are always denied. A finished load
 * of the main URL hides the splash unless the page is blocked. Only one file chooser callback is
 * held at a time.
 */
package cn.selrirex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class BridgeChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public BridgeChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(
            WebView view,
            ValueCallback callback,
            FileChooserParams params) {
        MainActivity target = activity;
        // A callback that is still pending is answered with null first, so the earlier page
        // request is completed before it is replaced.
        if (target.filePathCallback != null) target.filePathCallback.onReceiveValue(null);
        target.filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accepted = params == null ? null : params.getAcceptTypes();
        intent.setType(accepted == null || accepted.length == 0 || accepted[0].isEmpty()
                ? "*/*" : accepted[0]);
        if (accepted != null && accepted.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
        try {
            target.startActivityForResult(
                    Intent.createChooser(intent, target.getString(R.string.app_name)),
                    4101);
            return true;
        } catch (ActivityNotFoundException e) {
            target.filePathCallback = null;
            callback.onReceiveValue(null);
            return true;
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        MainActivity target = activity;
        if (progress == 100 && !target.blocked && target.router.isMainUrl(view.getUrl())) target.hideSplash();
    }
}
