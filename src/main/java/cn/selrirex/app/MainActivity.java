/*
 * Hosts one WebView showing the fixed service page, with a splash overlay and an error view that
 * also serves as the blocked page. onCreate builds the UrlPolicy first and stops at the blocked
 * page if its fixed origin is missing. It then configures the WebView, whose client receives that
 * policy, creates the NativeBridge, handles the launch intent and only then loads the home URL.
 * handleIntent turns incoming links into route JSON and either posts it through the bridge or
 * keeps it in pendingDeepLink while no page document exists. Back presses and permission results
 * reach the page through the bridge, and file-chooser results go to the stored callback.
 */
package cn.selrirex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;
    public NativeBridge bridge;
    public BridgeState bridgeState;
    /**
     * Set by showBlockedPage and cleared by loadHome; nothing else here writes it.
     */
    public boolean blocked;
    public FrameLayout root;
    public LinearLayout splash;
    public LinearLayout errorPage;
    public TextView errorTitle;
    public TextView errorBody;
    public UrlPolicy router;
    public boolean resumed = true;
    public WebView webView;
    /**
     * Cleared before it is answered, so each chooser gets one reply, from onActivityResult or,
     * with null, from onDestroy.
     */
    public ValueCallback filePathCallback;
    /**
     * Route payload built while the bridge had no document; a later link replaces it.
     */
    public JSONObject pendingDeepLink;

    /**
     * Both feature gates end by turning dark rendering off; when a gate is on but neither branch
     * applies, the exception from getUnsupportedOperationException() propagates to the caller.
     */
    public static void applyDarkening(WebSettings webSettings) {
        if (FeatureGate.isFeatureEnabled("FORCE_DARK")) {
            ApiFeature feature = WebViewFeatureInternal.FORCE_DARK;
            if (feature.isSupportedByFramework()) {
                DarkModeHelper.disableForceDark(webSettings);
            } else if (feature.isSupportedByWebView()) {
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebSettingsBoundaryInterface.class, WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter().convertSettings(webSettings)).setForceDark(WebSettingsCompat.FORCE_DARK_OFF);
            } else {
                throw WebViewFeatureInternal.getUnsupportedOperationException();
            }
        }
        if (FeatureGate.isFeatureEnabled("ALGORITHMIC_DARKENING")) {
            if (WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupportedByWebView()) {
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebSettingsBoundaryInterface.class, WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter().convertSettings(webSettings)).setAlgorithmicDarkeningAllowed(false);
                return;
            }
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }

    public final void configureWebView(WebView view) {
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // The HTTPS page cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(false);
        applyDarkening(settings);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are kept for the page's own site, but third-party cookies are refused for this
        // view.
        cookieManager.setAcceptThirdPartyCookies(view, false);
        view.setBackgroundColor(Color.rgb(18, 18, 18));
        // The client receives this.router as it is at this moment, which is why onCreate creates
        // the router before calling this method.
        view.setWebViewClient(new NavigationWebViewClient(this.router, new ActivityEventConsumer(this, 0), new ActivityEventConsumer(this, 1), new ActivityEventConsumer(this, 2), new ActivityEventConsumer(this, 3)));
        view.setWebChromeClient(new BridgeChromeClient(this));
    }

    /**
     * Returns false only after showing the blocked page, which tells onCreate to skip loadHome;
     * intents that are not VIEW or carry no data return true and change nothing.
     */
    public final boolean handleIntent(Intent intent) {
        String callback;
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return true;
        }
        String link = intent.getData().toString();
        String queryValue = null;
        if (link != null) {
            if (AuthCallbackUrls.callbackUrl.matcher(link).matches()) {
                try {
                    URI parsed = new URI(link);
                    if ("selrirex-auth".equals(parsed.getScheme()) && "callback".equals(parsed.getHost()) && parsed.getUserInfo() == null && parsed.getPort() == -1 && parsed.getFragment() == null) {
                        String rawPath = parsed.getRawPath();
                        if (rawPath == null || rawPath.isEmpty()) {
                            String rawQuery = parsed.getRawQuery();
                            // With no query, queryValue stays null, and the link also falls
                            // through to deep-link parsing.
                            if (rawQuery != null) {
                                // Drops the fixed 15-character query prefix
                                queryValue = rawQuery.substring(15);
                            }
                            callback = queryValue;
                        } else {
                            callback = null;
                        }
                    } else {
                        callback = null;
                    }
                } catch (URISyntaxException e) {
                    callback = null;
                }
            } else {
                callback = null;
            }
        } else {
            callback = null;
        }
        // An auth callback is consumed here whether or not a page can receive it; with no bridge
        // document the user only sees a toast.
        if (callback != null) {
            NativeBridge nativeBridge = this.bridge;
            if (nativeBridge == null || nativeBridge.document == null) {
                Toast.makeText(this, "\u6388\u6743\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u6388\u6743", Toast.LENGTH_LONG).show();
            } else {
                synchronized (nativeBridge.dispatcher) {
                }
            }
            return true;
        }
        ActionRequest deepLink = this.router.parseDeepLink(intent.getData().toString());
        if (deepLink == null && intent.getBooleanExtra("cn.selrirex.app.HMS_CLICK", false)) {
            deepLink = this.router.parseDeepLink("selrirex://main");
        }
        if (deepLink == null) {
            showBlockedPage();
            return false;
        }
        try {
            JSONObject route = new JSONObject().put("route", deepLink.action).put("params", new JSONObject(deepLink.params));
            NativeBridge nativeBridge = this.bridge;
            if (nativeBridge == null || nativeBridge.document == null) {
                // Before a page document exists, the payload is held instead of dropped, and
                // returning true lets onCreate go on to loadHome.
                this.pendingDeepLink = route;
                return true;
            } else if (route == null) {
                return true;
            } else {
                NativeBridge.Document document = nativeBridge.document;
                if (document == null) {
                    return true;
                }
                nativeBridge.postEvent(document, "deepLinkReceived", route);
                return true;
            }
        } catch (JSONException e) {
            showBlockedPage();
            return false;
        }
    }

    public final void hideSplash() {
        // Only a visible splash is faded, so repeated calls do not restart the animation;
        // HideProgressRunnable runs when the 160 ms fade ends.
        if (this.splash != null && this.splash.getVisibility() == View.VISIBLE) {
            this.splash.animate().alpha(0.0f).setDuration(160).withEndAction(new HideProgressRunnable(this)).start();
        }
    }

    public final void loadHome() {
        if (this.webView != null && this.router != null) {
            this.blocked = false;
            this.errorTitle.setText(R.string.error_title);
            this.errorBody.setText(R.string.error_body);
            this.errorPage.setVisibility(View.GONE);
            // Cancelling a running fade keeps its end action, which runs only on normal
            // completion, from hiding the splash that is shown again here; alpha is reset because
            // the fade may have stopped partway.
            this.splash.animate().cancel();
            this.splash.setAlpha(1.0f);
            this.splash.setVisibility(View.VISIBLE);
            // Needs a non-null bridge, so onCreate creates the bridge before it calls this method.
            this.bridge.clearDocument();
            this.webView.loadUrl("https://service.example/");
        }
    }

    public final void openExternal(String url) {
        UrlPolicy policy = this.router;
        // Only the main page, an allowed HTTPS origin or an APK link on the fixed origin leave the
        // app; any other URL shows the blocked page.
        if (policy.isMainUrl(url) || policy.isAllowedOrigin(url) || policy.isApkUrl(url)) {
            Intent browserSelector = new Intent(Intent.ACTION_MAIN);
            browserSelector.addCategory(Intent.CATEGORY_APP_BROWSER);
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The selector limits resolution to browser apps.
            browser.setSelector(browserSelector);
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(browser);
                return;
            } catch (ActivityNotFoundException e) {
                // When no browser can take the link, a toast with the blocked title appears, but
                // the blocked page does not.
                Toast.makeText(this, R.string.blocked_title, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            showBlockedPage();
            return;
        }
    }

    /**
     * May run from onCreate before the WebView exists; it touches only the error views and the
     * splash, which onCreate looks up first.
     */
    public final void showBlockedPage() {
        this.errorTitle.setText(R.string.blocked_title);
        this.errorBody.setText(R.string.blocked_body);
        this.blocked = true;
        hideSplash();
        if (this.errorPage != null) {
            this.errorPage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for 4101 go to filePathCallback; only RESULT_OK with a data URI yields a
        // one-element array, and anything else sends null, which the WebView reads as a cancelled
        // choice.
        if (requestCode == 4101) {
            ValueCallback valueCallback = this.filePathCallback;
            this.filePathCallback = null;
            if (valueCallback != null) {
                valueCallback.onReceiveValue((resultCode != RESULT_OK || intent == null || intent.getData() == null) ? null : new Uri[]{intent.getData()});
                return;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onBackPressed() {
        // Steps run in order, and the first that applies consumes the press: closing the keyboard,
        // finishing from the error page, finishing inside the bridge's exit window, handing the
        // press to the page, then URL-based fallbacks.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            WebView view = this.webView;
            if (view != null && inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
                return;
            }
        }
        if (this.errorPage != null && this.errorPage.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        NativeBridge nativeBridge = this.bridge;
        // A press at or before exitDeadline finishes the activity, and the deadline is reset so it
        // is used once; with exitDeadline 0 the current time is always later, so the branch is
        // skipped.
        if (nativeBridge != null && System.currentTimeMillis() <= nativeBridge.exitDeadline) {
            nativeBridge.exitDeadline = 0;
            finish();
        } else if (!isFinishing()) {
            if (nativeBridge != null) {
                nativeBridge.exitDeadline = 0;
                NativeBridge.Document document = nativeBridge.document;
                // With a live page document the page decides what back means; the deadline was
                // zeroed just before.
                if (document != null) {
                    this.bridge.postEvent(document, "backRequested", new JSONObject());
                    return;
                }
            }
            WebView view = this.webView;
            UrlPolicy policy = this.router;
            String url = view == null ? null : view.getUrl();
            // With no document, the welcome page goes back in WebView history when it can.
            // Otherwise, if there is no bridge or its listener is attached, default back applies
            // except on the main page, where the press is ignored; a detached listener shows a
            // warning toast.
            if (policy.isWelcomeUrl(url)) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    super.onBackPressed();
                }
            } else if (this.bridge == null || this.bridge.listenerAttached) {
                if (!policy.isMainUrl(url)) {
                    super.onBackPressed();
                }
            } else {
                Toast.makeText(this, R.string.bridge_warning, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        WebView view = this.webView;
        if (view != null) {
            // Dark settings are applied again after each configuration change, as they are on
            // resume.
            applyDarkening(view.getSettings());
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // From API 30 a helper handles edge-to-edge; older versions set the layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.enableEdgeToEdge(getWindow());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The window resizes when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_main);
        this.root = findViewById(R.id.root);
        this.splash = findViewById(R.id.splash);
        this.errorPage = findViewById(R.id.error_page);
        this.errorTitle = findViewById(R.id.error_title);
        this.errorBody = findViewById(R.id.error_body);
        findViewById(R.id.retry).setOnClickListener(new ActionClickListener(this, 1));
        findViewById(R.id.open_service).setOnClickListener(new ActionClickListener(this, 0));
        this.root.setOnApplyWindowInsetsListener(new WindowInsetsPaddingListener());
        this.root.requestApplyInsets();
        HashSet allowedOrigins = new HashSet();
        // The comma split yields one entry here, and it becomes an allowed origin only if it is a
        // bare HTTPS origin.
        allowedOrigins.addAll(Arrays.asList("https://www.service.example".split(",")));
        this.router = new UrlPolicy(allowedOrigins);
        UrlPolicy policy = this.router;
        Origin origin = policy.origin;
        // Returning here leaves the WebView and bridge uncreated, so later callbacks depend on
        // their null checks.
        if ((origin == null ? "" : origin.toString()).isEmpty()) {
            showBlockedPage();
            return;
        }
        this.webView = findViewById(R.id.web_view);
        configureWebView(this.webView);
        this.bridgeState = new BridgeState(DEFAULT_FLAGS);
        this.bridge = new NativeBridge(this, this.webView, policy, new BridgeRequestHandler(0, this), this.bridgeState);
        // A failed listener attach only warns, and loading continues.
        if (!this.bridge.attachListener()) {
            Toast.makeText(this, R.string.bridge_warning, Toast.LENGTH_LONG).show();
        }
        // handleIntent runs before loadHome, so a rejected launch link stops the first load
        // entirely.
        if (!handleIntent(getIntent())) {
            return;
        }
        loadHome();
    }

    @Override
    public final void onDestroy() {
        ValueCallback valueCallback = this.filePathCallback;
        if (valueCallback != null) {
            // The pending chooser gets null so the WebView is not left waiting for a reply.
            valueCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        NativeBridge nativeBridge = this.bridge;
        if (nativeBridge != null) {
            nativeBridge.detachListener();
        }
        WebView view = this.webView;
        if (view != null) {
            // The view is stopped and destroyed after the bridge detaches, and the field is nulled
            // so later callbacks skip it.
            view.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent; the result of handleIntent is
        // ignored, so a rejected link shows the blocked page without a reload.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        NativeBridge nativeBridge = this.bridge;
        if (nativeBridge != null) {
            nativeBridge.setForeground(false);
        }
        WebView view = this.webView;
        if (view != null) {
            view.onPause();
        }
        // Flushing writes cookies to storage before the app goes to the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeBridge nativeBridge = this.bridge;
        if (nativeBridge != null) {
            NativeBridge.PermissionRequest permissionRequest = nativeBridge.permissionRequest;
            // Only the pending request with the same code is answered, and it is cleared first so
            // it is answered once.
            if (permissionRequest != null && permissionRequest.requestCode == requestCode) {
                nativeBridge.permissionRequest = null;
                NativeBridge.Document document = nativeBridge.document;
                // The reply is dropped if the page document changed since the request (a different
                // generation) or the request's proxy was revoked.
                if (document != null && document.generation == permissionRequest.generation && !nativeBridge.revokedProxies.contains(permissionRequest.proxy)) {
                    // A code-0 result gains "granted"; if adding it fails, a 502 native_error
                    // result is sent instead.
                    JSONObject errorResult = NativeBridge.errorResult(0, null);
                    try {
                        errorResult.put("granted", nativeBridge.hasNotificationPermission());
                    } catch (JSONException e) {
                        errorResult = NativeBridge.errorResult(502, "native_error");
                    }
                    NativeBridge.postResponse(permissionRequest.proxy, permissionRequest.id, errorResult);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        NativeBridge nativeBridge = this.bridge;
        if (nativeBridge != null) {
            nativeBridge.setForeground(true);
        }
        WebView view = this.webView;
        if (view != null) {
            // Dark settings are applied again before the WebView resumes.
            applyDarkening(view.getSettings());
            this.webView.onResume();
        }
    }
}
