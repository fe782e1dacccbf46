/*
 * Enforces navigation and loading rules for the WebView through UrlPolicy. Main and welcome URLs
 * load in place, allowed-origin or APK links go to the external-link handler, and other targets go
 * to the error handler. Main-frame failures, HTTP statuses of 400 and above, certificate errors
 * and renderer loss go to the injected handlers. Subresource requests outside the policy origin
 * get an empty 403 response unless they are well-formed data image URLs.
 */
package cn.selrirex.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.regex.Matcher;

/** Applies the trusted-origin and external/error navigation policy for the hosted shell. */
public final class NavigationWebViewClient extends WebViewClient {
    public final UrlPolicy policy;
    public final ActivityEventConsumer pageStartHandler;
    public final ActivityEventConsumer errorHandler;
    public final ActivityEventConsumer externalLinkHandler;
    public final ActivityEventConsumer renderGoneHandler;

    public NavigationWebViewClient(
        UrlPolicy policy,
        ActivityEventConsumer externalLinkHandler,
        ActivityEventConsumer errorHandler,
        ActivityEventConsumer pageStartHandler,
        ActivityEventConsumer renderGoneHandler
    ) {
        this.policy = policy;
        this.externalLinkHandler = externalLinkHandler;
        this.errorHandler = errorHandler;
        this.pageStartHandler = pageStartHandler;
        this.renderGoneHandler = renderGoneHandler;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are always blocked, without any handler being told.
        if (!request.isForMainFrame()) { return true; }
        String target = request.getUrl().toString();
        // Returning false lets the WebView load the URL itself.
        if (policy.isMainUrl(target) || policy.isWelcomeUrl(target)) { return false; }
        if (policy.isAllowedOrigin(target) || policy.isApkUrl(target)) {
            externalLinkHandler.accept(target);
        } else {
            errorHandler.accept(target);
        }
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Also catches http and https loads that never passed through shouldOverrideUrlLoading,
        // such as loadUrl calls. Other schemes go straight to the page-start handler.
        String scheme = Uri.parse(url).getScheme();
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) &&
            !policy.isMainUrl(url) && !policy.isWelcomeUrl(url)) {
            view.stopLoading();
            errorHandler.accept(url);
            return;
        }
        pageStartHandler.accept(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) { errorHandler.accept(request.getUrl().toString()); }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse response) {
        // Only main-frame responses with a status of 400 or higher are reported.
        if (request.isForMainFrame() && response.getStatusCode() >= 400) { errorHandler.accept(request.getUrl().toString()); }
    }

    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error aborts the load. The handler receives the view's current URL,
        // not the failing request's.
        handler.cancel();
        errorHandler.accept(view.getUrl());
    }

    @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        renderGoneHandler.accept(view);
        // Returning true keeps the app alive after renderer loss; the handler then has to deal
        // with the dead view.
        return true;
    }

    @Override
    public final android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // A URI that cannot be parsed under the 4096 limit skips the origin test and falls through
        // to the image check.
        URI uri = UrlPolicy.parseUri(4096, target);
        // Opaque URIs such as data: and URIs with user info skip the origin test.
        if (uri != null && !uri.isOpaque() && uri.getRawUserInfo() == null) {
            Origin origin = UrlPolicy.toOrigin(uri);
            if (origin.hasValidOrigin() &&
                ("https".equals(origin.scheme) || "http".equals(origin.scheme)) &&
                origin.equals(policy.origin)) {
                // null lets the WebView fetch the request normally.
                return null;
            }
        }
        if (isAllowedImageUrl(target)) { return null; }
        // Blocked requests get an empty 403 body marked no-store.
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new android.webkit.WebResourceResponse(
            "text/plain", "UTF-8", 403, "Forbidden", headers,
            new java.io.ByteArrayInputStream(new byte[0])
        );
    }

    private boolean isAllowedImageUrl(String candidate) {
        if (candidate == null) { return false; }
        Matcher base64 = ImageDataUris.base64ImagePattern.matcher(candidate);
        // The base64 payload length must be a multiple of 4, so a 6-character payload fails.
        // Anything matching svgUrlPattern is accepted without that check.
        if (base64.matches() && base64.group(1).length() % 4 == 0 ||
            ImageDataUris.svgUrlPattern.matcher(candidate).matches()) {
            return true;
        }
        Matcher svg = ImageDataUris.svgBase64Pattern.matcher(candidate);
        return svg.matches() && svg.group(1).length() % 4 == 0;
    }
}
