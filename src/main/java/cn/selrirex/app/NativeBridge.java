/*
 * Routes JSON action requests from the hosted page to Android features, and sends events and
 * replies back only while the page's document record still matches. dispatchAction checks each
 * action's parameters. It then returns a result built by errorResult, or returns null when the
 * answer comes later, as with the permission prompt and authorization. The document field,
 * revokedProxies and permissionRequest are shared state. clearDocument revokes the current proxy
 * and resets pending work, and postEvent and replyIfCurrent compare against that state before
 * posting. attachListener must succeed before messages can arrive; detachListener reverses it and
 * clears the process-wide registry entry.
 */
package cn.selrirex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.JavaScriptReplyProxyImpl;
import androidx.webkit.internal.WebMessageListenerAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The boundary between the hosted web document and the Android native layer.
 *
 * <p>Events and in-flight responses are checked against the current document
 * generation before they are posted to the WebView.
 */
public final class NativeBridge {
    /**
     * Plain identifiers of 1 to 128 letters, digits, underscores or hyphens, used for transaction
     * ids and practice user and inning ids.
     */
    public static final Pattern idPattern = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Same length limit as idPattern, but dots and colons are also allowed, so "a.b:c" matches
     * here and not there.
     */
    public static final Pattern qualifiedIdPattern = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");
    /**
     * Length of the exit window opened by routeChanged when exit_allowed is true.
     */
    private static final long exitGraceMilliseconds = 2_000;
    public static final AtomicLong nextId = new AtomicLong();

    public final Activity activity;
    public final WebView webView;
    public final UrlPolicy policy;
    public final PendingDeepLinkProvider deepLinkProvider;
    public final SharedPreferences prefs;
    public final boolean webMessageSupported;
    public final Handler handler;
    public final HookRegistry dispatcher;
    /**
     * Bumped once per notification prompt; dispatchAction adds 1000 to it, so the first request
     * code is 1001, then 1002.
     */
    public final AtomicInteger requestCodeCounter = new AtomicInteger();
    /**
     * Identity-based set, so a proxy counts as revoked by reference and not by equals.
     * clearDocument adds to it and replyIfCurrent checks it; it gains one entry per cleared
     * document.
     */
    public final Set<JavaScriptReplyProxy> revokedProxies =
        Collections.newSetFromMap(new IdentityHashMap<JavaScriptReplyProxy, Boolean>());

    /**
     * Null after clearDocument. The permission and authorize actions read its
     * generation and proxy directly, so it must be set before they run.
     */
    public Document document;
    /**
     * At most one outstanding notification prompt; while it is non-null,
     * requestNotificationPermission answers 409.
     */
    public PermissionRequest permissionRequest;
    public boolean listenerAttached;
    /**
     * Wall-clock milliseconds until which exit is allowed; 0 means no exit window.
     */
    public long exitDeadline;
    public boolean foreground = true;

    public NativeBridge(
        Activity activity,
        WebView webView,
        UrlPolicy policy,
        PendingDeepLinkProvider deepLinkProvider,
        BridgeState state
    ) {
        // A fresh contract per bridge, handed only to the dispatcher.
        Extension contract = new Extension();
        this.activity = activity;
        this.webView = webView;
        this.policy = policy;
        this.deepLinkProvider = deepLinkProvider;
        // Private store for the device id and the stored practice user and inning ids.
        this.prefs = activity.getSharedPreferences("native_shell", Context.MODE_PRIVATE);
        // Checked once here; attachListener returns false for the whole bridge lifetime if this is
        // false.
        this.webMessageSupported = FeatureGate.isFeatureEnabled("WEB_MESSAGE_LISTENER");
        // Bound to the main looper, so posted authorization callbacks run on the UI thread, where
        // WebView calls belong.
        this.handler = new Handler(activity.getMainLooper());
        this.dispatcher = new HookRegistry(contract, new Placeholder());
    }

    /** Registers the KLineNative message listener for the trusted origin only. */
    public final boolean attachListener() {
        // Idempotent: after one success, later calls return true without registering a second
        // listener.
        if (listenerAttached) {
            return true;
        }
        // Without listener support, the method reports false instead of throwing.
        if (!webMessageSupported) {
            return false;
        }

        // Exactly one origin is allowed. A null policy origin becomes the empty string, and
        // otherwise Origin.toString is used, so https on port 443 is listed without a port.
        Set<String> allowedOrigins = Collections.singleton(policy.origin == null ? "" : policy.origin.toString());
        BridgeRequestHandler requestHandler = new BridgeRequestHandler(2, this);
        if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
        WebViewProviderBoundaryInterface provider = WebViewGlueCommunicator.getFactory().createWebView(webView);
        // The same JavaScript object name is used by detachListener to remove the listener.
        provider.addWebMessageListener(
            "KLineNative",
            allowedOrigins.toArray(new String[0]),
            BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new WebMessageListenerAdapter(requestHandler))
        );
        // The registry is updated only after registration returns, and under the class lock that
        // detachListener also takes.
        listenerAttached = true;
        synchronized (BridgeRegistry.class) {
            BridgeRegistry.current = new WeakReference<>(this);
        }
        return true;
    }

    public final void detachListener() {
        // Clearing first revokes the current proxy and drops pending state before the listener is
        // removed.
        clearDocument();
        permissionRequest = null;
        // Removal runs only when a listener was registered, so detaching twice does not touch the
        // WebView again.
        if (listenerAttached) {
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw WebViewFeatureInternal.getUnsupportedOperationException();
            }
            WebViewGlueCommunicator.getFactory().createWebView(webView).removeWebMessageListener("KLineNative");
        }
        listenerAttached = false;
        synchronized (BridgeRegistry.class) {
            // The registry is cleared only if it still points at this bridge, so detaching an old
            // bridge leaves a newer bridge's entry alone.
            if (BridgeRegistry.current.get() == this) {
                BridgeRegistry.current.clear();
            }
        }
    }

    /**
     * Returns a result object for actions answered at once and null when the reply is sent later.
     * Malformed parameters throw IllegalArgumentException or JSONException out of this method.
     */
    public final JSONObject dispatchAction(String method, JSONObject params, String requestId) throws JSONException {
        switch (method) {
            case "getAppInfo":
                // Only the parameter count is passed to MethodAllowlist.
                MethodAllowlist.requireNoParams(params.length(), method);
                // errorResult(0, null) yields {"errno":0}, the success shape that the actions
                // extend with their own fields.
                JSONObject info = errorResult(0, null);
                info.put("platform", "android");
                info.put("app_version", "0.3.1-preview");
                info.put("version_code", 5);
                info.put("build_type", "release");
                return info;
            case "getDeviceId":
                MethodAllowlist.requireNoParams(params.length(), method);
                JSONObject deviceInfo = errorResult(0, null);
                // The id is generated once and then reused; commit writes it synchronously, so an
                // immediate second call reads the same id.
                String deviceId = prefs.getString("device_id", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString("device_id", deviceId).commit();
                }
                deviceInfo.put("device_id", deviceId);
                return deviceInfo;
            case "openExternal":
                requireExactKeys(params, "url");
                String url = params.getString("url");
                // && binds tighter than ||, so the URL is refused when it is over 2048 characters,
                // or when it is neither an allowed-origin URL nor an APK URL.
                if (url.length() > 2048 ||
                    !policy.isAllowedOrigin(url) && !policy.isApkUrl(url)) {
                    return errorResult(403, "untrusted_url");
                }
                // The selector limits resolution to apps in the browser category, so the VIEW
                // intent opens in a browser rather than in any other app that handles the URL.
                Intent browserSelector = new Intent(Intent.ACTION_MAIN);
                browserSelector.addCategory(Intent.CATEGORY_APP_BROWSER);
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.setSelector(browserSelector);
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(browser);
                } catch (ActivityNotFoundException unavailable) {
                    return errorResult(503, "browser_unavailable");
                }
                return errorResult(0, null).put("opened", true);
            case "share":
                // Unlike the other actions, share checks for null params itself; absent keys pass
                // hasOnlyKeys.
                if (params == null || !hasOnlyKeys(params, "text", "url", "title")) {
                    throw new IllegalArgumentException("invalid_share_payload");
                }
                // Each field is optional. A non-string or overlong value throws invalid_text,
                // invalid_title or invalid_url.
                String shareText = optBoundedString(params, "text", 4096);
                String shareTitle = optBoundedString(params, "title", 200);
                String shareUrl = optBoundedString(params, "url", 2048);
                // At least text or url is required, so a title alone is rejected.
                if (shareText == null && shareUrl == null) {
                    throw new IllegalArgumentException("invalid_share_payload");
                }
                // Shared URLs must pass isMainUrl, a different test from the one openExternal
                // applies.
                if (shareUrl != null && !policy.isMainUrl(shareUrl)) {
                    return errorResult(403, "untrusted_url");
                }
                // Parts are joined with newlines and empty parts are skipped. Example: title "T",
                // no text and url "U" gives "T\n" and then "\nU", so "T\n\nU".
                StringBuilder shareMessage = new StringBuilder();
                if (shareTitle != null && !shareTitle.isEmpty()) {
                    shareMessage.append(shareTitle).append('\n');
                }
                if (shareText != null && !shareText.isEmpty()) {
                    shareMessage.append(shareText);
                }
                if (shareUrl != null) {
                    if (shareMessage.length() > 0) { shareMessage.append('\n'); }
                    shareMessage.append(shareUrl);
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareMessage.toString());
                // Subject and chooser title fall back to the app name only when no title was sent;
                // an empty title is used as it is.
                send.putExtra(
                    Intent.EXTRA_SUBJECT,
                    shareTitle == null ? activity.getString(R.string.app_name) : shareTitle
                );
                try {
                    activity.startActivity(Intent.createChooser(
                        send,
                        shareTitle == null ? activity.getString(R.string.app_name) : shareTitle
                    ));
                } catch (ActivityNotFoundException unavailable) {
                    return errorResult(503, "share_unavailable");
                }
                return errorResult(0, null).put("opened", true);
            case "setOrientation":
                requireExactKeys(params, "mode");
                String mode = params.getString("mode");
                // Only these two modes are accepted. The sensor variants let the screen turn 180
                // degrees within the chosen orientation.
                if (!"portrait".equals(mode) && !"landscape".equals(mode)) {
                    throw new IllegalArgumentException("invalid_orientation");
                }
                activity.setRequestedOrientation("landscape".equals(mode)
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                return errorResult(0, null);
            case "requestNotificationPermission":
                MethodAllowlist.requireNoParams(params.length(), method);
                if (permissionRequest != null) {
                    return errorResult(409, "permission_pending");
                }
                // If permission is already held, the answer is granted true with no prompt.
                if (hasNotificationPermission()) {
                    return errorResult(0, null).put("granted", true);
                }
                // Below API 33 there is no runtime POST_NOTIFICATIONS request, so the answer is
                // false at once; the second test also ends without prompting.
                if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    return errorResult(0, null).put("granted", false);
                }
                int askId = 1000 + requestCodeCounter.incrementAndGet();
                // The generation, proxy, request id and request code are recorded so the later
                // answer can be tied to the document that asked. null is returned because nothing
                // is known until the system dialog closes.
                long generation = document.generation;
                permissionRequest = new PermissionRequest(
                    generation,
                    document.proxy,
                    requestId,
                    askId
                );
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, askId);
                return null;
            case "getPushToken":
                MethodAllowlist.requireNoParams(params.length(), method);
                // Always 503 push_unconfigured, with available false and a JSON null token.
                return errorResult(503, "push_unconfigured")
                    .put("available", false)
                    .put("vendor", "huawei")
                    .put("token", JSONObject.NULL);
            case "authorize":
                // The document is captured before any checks and handed to the posted callback, so
                // the reply targets the page that asked.
                final long authGeneration = document.generation;
                final JavaScriptReplyProxy authProxy = document.proxy;
                if (!hasOnlyKeys(params, "provider", "transaction_id", "native_params")) {
                    return errorResult(400, "auth_invalid");
                }
                String provider = params.optString("provider", "");
                String transactionId = params.optString("transaction_id", "");
                JSONObject requestNativeParams = params.optJSONObject("native_params");
                // optString would turn a number into text, so the raw values are type-checked. For
                // example, provider 5 gives "5" from optString but fails instanceof and returns
                // 400. A missing key fails the same way.
                if (!(params.opt("provider") instanceof String) ||
                    !(params.opt("transaction_id") instanceof String) ||
                    requestNativeParams == null) {
                    return errorResult(400, "auth_invalid");
                }
                Map<String, String> nativeParameters = new HashMap<>();
                // Every native_params value must be a string; the first non-string value, as in
                // {"a":1}, returns 400.
                Iterator<String> names = requestNativeParams.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    Object value = requestNativeParams.get(name);
                    if (!(value instanceof String)) {
                        return errorResult(400, "auth_invalid");
                    }
                    nativeParameters.put(name, (String) value);
                }
                synchronized (dispatcher) {
                    for (Extension registered : dispatcher.extensions) {
                        for (Object handler : Collections.emptyList()) {
                            if (handler != null) {
                                throw new ClassCastException();
                            }
                        }
                    }
                    // Native parameters are only validated; the unconfigured result carries none.
                    RequestEnvelope result = new RequestEnvelope(provider, transactionId, Collections.emptyMap(), "auth_unconfigured");
                    // The result is delivered through the main-thread handler, so this action
                    // returns null and answers later.
                    handler.post(new AuthCallbackRunnable(this, authGeneration, authProxy, result, requestId));
                    return null;
                }
            case "cancelAuthorization":
                requireExactKeys(params, "transaction_id");
                String cancelId = params.getString("transaction_id");
                // The id is checked against idPattern, then the answer is always cancelled false.
                if (!idPattern.matcher(cancelId).matches()) { return errorResult(400, "auth_invalid"); }
                JSONObject cancelResult = errorResult(0, null);
                synchronized (dispatcher) { }
                return cancelResult.put("cancelled", false);
            case "purchase":
            case "queryProducts":
            case "queryPendingPurchases":
                try {
                    // JSON arrays become Lists so BillingValidator sees Java collections. Nested
                    // objects and JSON null pass through unchanged.
                    HashMap<String, Object> parameters = new HashMap<>();
                    Iterator<String> keyNames = params.keys();
                    while (keyNames.hasNext()) {
                        String name = keyNames.next();
                        Object value = params.get(name);
                        if (value instanceof JSONArray) {
                            List<Object> values = new ArrayList<>();
                            for (int index = 0; index < ((JSONArray) value).length(); index += 1) {
                                values.add(((JSONArray) value).get(index));
                            }
                            value = values;
                        }
                        parameters.put(name, value);
                    }
                    BillingValidator.parseRequest(method, parameters);
                    // When parsing succeeds, the answer is always 503 billing_unavailable.
                    return errorResult(503, "billing_unavailable");
                } catch (IllegalArgumentException invalid) {
                    // Only three validator codes reach the page. Any other message, null included,
                    // becomes billing_unavailable, and statusCodeFor turns the code into errno.
                    String code = invalid.getMessage();
                    if (!"billing_cancelled".equals(code) && !"billing_busy".equals(code)
                        && !"billing_invalid".equals(code)) {
                        code = "billing_unavailable";
                    }
                    return errorResult(BillingValidator.statusCodeFor(code), code);
                }
            case "routeChanged":
                // Both camelCase and snake_case spellings are accepted; any other key throws
                // invalid_params.
                if (!hasOnlyKeys(
                    params,
                    "route",
                    "stackDepth",
                    "stack_depth",
                    "practiceReference",
                    "practice_reference",
                    "user_id",
                    "inning_id",
                    "exit_allowed"
                )) {
                    throw new IllegalArgumentException("invalid_params");
                }
                // route is optional; if present it must be a string of at most 64 characters.
                if (params.has("route") && (!(params.opt("route") instanceof String) ||
                    ((String) params.opt("route")).length() > 64)) {
                    throw new IllegalArgumentException("invalid_route");
                }
                // When both spellings are present, stackDepth wins. The value must be an Integer
                // from 0 to 128, so numbers parsed as Long or Double fail even when in range.
                Object depth = params.opt(params.has("stackDepth") ? "stackDepth" : "stack_depth");
                if (depth != null && (!(depth instanceof Integer) ||
                    ((Integer) depth) < 0 || ((Integer) depth) > 128)) {
                    throw new IllegalArgumentException("invalid_stack_depth");
                }
                boolean hasReference = params.has("practiceReference") || params.has("practice_reference");
                boolean hasLegacy = params.has("user_id") || params.has("inning_id");
                // Exactly one form is allowed: the nested reference, or top-level user_id and
                // inning_id. Both forms, or neither, throw.
                if (hasReference == hasLegacy) {
                    throw new IllegalArgumentException("invalid_practice_reference");
                }
                // Without a practice reference, user_id and inning_id are read from the top level.
                JSONObject reference = params;
                if (hasReference) {
                    Object value = params.has("practiceReference")
                        ? params.opt("practiceReference")
                        : params.opt("practice_reference");
                    // A nested reference that is absent-valued or JSON null sets reference to
                    // null, which later clears the stored ids.
                    if (value != null && value != JSONObject.NULL) {
                        // reference is reassigned to the nested object inside the condition, and
                        // that object may hold only the two id keys.
                        if (!(value instanceof JSONObject) ||
                            !hasOnlyKeys(reference = (JSONObject) value, "user_id", "inning_id")) {
                            throw new IllegalArgumentException("invalid_practice_reference");
                        }
                    } else {
                        reference = null;
                    }
                }
                // optValidatedId gives null for an absent or JSON null id and throws on a bad
                // format.
                String userId = reference == null ? null : optValidatedId(reference, "user_id");
                String inningId = reference == null ? null : optValidatedId(reference, "inning_id");
                // A reference must name both keys, and the ids must be both set or both null.
                // Example: {"user_id":"u","inning_id":null} passes the has test but fails the
                // pairing.
                if (reference != null && (!reference.has("user_id") || !reference.has("inning_id")) ||
                    (userId == null) != (inningId == null)) {
                    throw new IllegalArgumentException("invalid_practice_reference");
                }
                if (params.has("exit_allowed") && !(params.opt("exit_allowed") instanceof Boolean)) {
                    throw new IllegalArgumentException("invalid_params");
                }
                // Only a literal true opens the window. A call at 10,000 ms gives a deadline of
                // 12,000; anything else sets 0.
                boolean exitAllowed = Boolean.TRUE.equals(params.opt("exit_allowed"));
                exitDeadline = exitAllowed
                    ? System.currentTimeMillis() + exitGraceMilliseconds
                    : 0;
                // Both ids are stored or removed together and written synchronously by commit.
                SharedPreferences.Editor editor = prefs.edit();
                if (userId == null) {
                    editor.remove("practice_user_id").remove("practice_inning_id");
                } else {
                    editor.putString("practice_user_id", userId)
                        .putString("practice_inning_id", inningId);
                }
                editor.commit();
                return errorResult(0, null);
            default:
                // Unknown actions get 404 instead of throwing.
                return errorResult(404, "unknown_action");
        }
    }

    /**
     * Builds {"version":1,"type","detail"} and posts it only if the target's generation and proxy
     * still match the current document. Otherwise, or with no document, the event is dropped
     * silently.
     */
    public final void postEvent(Document target, String type, JSONObject detail) {
        try {
            JavaScriptReplyProxy proxy = target.proxy;
            long generationAtPost = target.generation;
            String event = new JSONObject()
                .put("version", 1).put("type", type)
                .put("detail", detail).toString();
            if (document != null &&
                document.generation == generationAtPost &&
                document.proxy == proxy) {
                if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                    throw WebViewFeatureInternal.getUnsupportedOperationException();
                }
                proxy.postMessage(event);
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Unlike postEvent, this compares the generation and the revoked set rather than proxy
     * identity. A target revoked by clearDocument is never answered, even when generations match.
     */
    public final void replyIfCurrent(
        JavaScriptReplyProxyImpl target,
        long generationAtRequest,
        String requestId,
        JSONObject result
    ) {
        if (document != null &&
            document.generation == generationAtRequest &&
            !revokedProxies.contains(target)) {
            postResponse(target, requestId, result);
        }
    }

    /**
     * The outgoing proxy is added to revokedProxies before the document is dropped, so replies
     * addressed to it are discarded by replyIfCurrent. The pending prompt record and the exit
     * window are reset as well.
     */
    public final void clearDocument() {
        synchronized (dispatcher) { }
        if (document != null) { revokedProxies.add(document.proxy); }
        document = null;
        permissionRequest = null;
        exitDeadline = 0;
    }

    /** Sends lifecycle state only to the same validated document generation. */
    public final void setForeground(boolean active) {
        // foreground is stored even without a document, but the event is sent only when one
        // exists.
        foreground = active;
        if (document == null) { return; }
        boolean granted = hasNotificationPermission();
        JSONObject lifecycle;
        try {
            // The event carries the permission state read at this moment along with the foreground
            // flag.
            lifecycle = new JSONObject().put("foreground", active).put("notificationPermission", granted);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        postEvent(document, "lifecycleChanged", lifecycle);
    }

    public final boolean hasNotificationPermission() {
        // Both conditions must hold; below API 33 only the first one decides.
        return NotificationManagerCompat.from(activity).areNotificationsEnabled() && (
            Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        );
    }

    /** Source of a pending deep link as a JSON object, taken by a single call. */
    public interface PendingDeepLinkProvider {
        JSONObject takePendingDeepLink();
    }

    public static final class Document {
        /**
         * A generation number paired with its reply proxy; postEvent needs both to match the
         * current document.
         */
        final long generation; final JavaScriptReplyProxy proxy;
        Document(long generation, JavaScriptReplyProxy proxy) {
            this.generation = generation; this.proxy = proxy;
        }
    }

    public static final class PermissionRequest {
        /**
         * One notification prompt: the asking document's generation and proxy, the page's request
         * id and the system request code.
         */
        final long generation; final JavaScriptReplyProxy proxy; final String id; final int requestCode;
        PermissionRequest(long generation, JavaScriptReplyProxy proxy, String id, int requestCode) {
            this.generation = generation; this.proxy = proxy;
            this.id = id; this.requestCode = requestCode;
        }
    }

    /**
     * Turns the results of a product query into JSON replies sent through a BillingReply.
     * Errors are narrowed to four billing codes and given a status number, and a product list becomes
     * a status-zero reply with a "products" array.
     */
    static final class ProductQueryCallback {
        BridgeRequest request;
        final NativeBridge bridge;
        final BillingReply replyTo;

        public ProductQueryCallback(NativeBridge bridge, BridgeRequest request, BillingReply replyTo) {
            this.bridge = bridge;
            this.replyTo = replyTo;
        }

        /**
         * For example, "timeout" becomes billing_unavailable, which statusCodeFor maps to 503, so this
         * path never sends 502.
         */
        public void onError(String code) {
            // Codes other than the known billing ones are reported as unavailable
            if (!"billing_cancelled".equals(code) && !"billing_busy".equals(code) && !"billing_invalid".equals(code)) {
                code = "billing_unavailable";
            }
            this.replyTo.send(NativeBridge.errorResult(BillingValidator.statusCodeFor(code), code));
        }

        public void onProducts(List<Object> products) {
            try {
                JSONArray result = new JSONArray();
                Iterator iterator = products.iterator();
                while (iterator.hasNext()) {
                    Object product = iterator.next();
                    // No product type is ever built, so any non-null entry fails the cast
                    if (product != null) {
                        throw new ClassCastException();
                    }
                }
                // Reached only when every entry is null, so the "products" array is always empty.
                this.replyTo.send(NativeBridge.errorResult(0, null).put("products", result));
            } catch (JSONException err) {
                // A put that fails gives a 502 native_error reply instead, so the caller always gets
                // exactly one reply.
                this.replyTo.send(NativeBridge.errorResult(502, "native_error"));
            }
        }
    }

    /**
     * Turns the result of a purchase into one JSON reply sent through a BillingReply.
     * Error codes are narrowed and given a status number as in the other billing callbacks. A receipt
     * map is copied entry by entry into a JSONObject and sent under "receipt" only if every value is
     * present.
     */
    static final class PurchaseCallback {
        final NativeBridge bridge;
        final BillingReply replyTo;

        public PurchaseCallback(NativeBridge bridge, BillingReply replyTo) {
            this.bridge = bridge;
            this.replyTo = replyTo;
        }

        public void onError(String code) {
            // Codes other than the known billing ones are reported as unavailable
            if (!"billing_cancelled".equals(code) && !"billing_busy".equals(code) && !"billing_invalid".equals(code)) {
                code = "billing_unavailable";
            }
            this.replyTo.send(NativeBridge.errorResult(BillingValidator.statusCodeFor(code), code));
        }

        /**
         * validatedReceipt stays null unless the loop reaches the end of the map, so a null map, an
         * empty map, a null value or a failed put all give the same 502 billing_unavailable reply.
         */
        public void onPurchase(Map<String, String> receipt) {
            JSONObject json;
            BillingReply billingReply = this.replyTo;
            JSONObject validatedReceipt = null;
            if (receipt != null && !receipt.isEmpty()) {
                JSONObject collected = new JSONObject();
                try {
                    Iterator<Map.Entry<String, String>> it = receipt.entrySet().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            validatedReceipt = collected;
                            break;
                        }
                        Map.Entry<String, String> next = it.next();
                        // A null value makes the whole receipt unusable
                        if (next.getValue() == null) {
                            break;
                        }
                        collected.put(next.getKey(), next.getValue());
                    }
                } catch (JSONException e) {
                    // Treated as an unusable receipt
                }
            }
            if (validatedReceipt == null) {
                json = NativeBridge.errorResult(502, "billing_unavailable");
            } else {
                // A status of zero with no code is the base of the success reply, and the receipt is
                // added to it.
                json = NativeBridge.errorResult(0, null);
                try {
                    json.put("receipt", validatedReceipt);
                } catch (JSONException err) {
                    // The whole success reply is replaced rather than sent half-built.
                    json = NativeBridge.errorResult(502, "native_error");
                }
            }
            billingReply.send(json);
        }
    }

    /**
     * Turns the result of a pending-purchase query into JSON replies sent through a
     * BillingReply. Errors are narrowed to four billing codes and given a status number,
     * and the list becomes a status-zero reply with a "purchases" array.
     */
    static final class PendingPurchasesCallback {
        final NativeBridge bridge;
        final BillingReply replyTo;

        public PendingPurchasesCallback(NativeBridge bridge, BillingReply replyTo) {
            this.bridge = bridge;
            this.replyTo = replyTo;
        }

        public void onError(String code) {
            // Codes other than the known billing ones are reported as unavailable
            if (!"billing_cancelled".equals(code) && !"billing_busy".equals(code) && !"billing_invalid".equals(code)) {
                code = "billing_unavailable";
            }
            // Any unknown code reaches statusCodeFor as billing_unavailable, so the reply status is
            // 499, 409, 400 or 503.
            this.replyTo.send(NativeBridge.errorResult(BillingValidator.statusCodeFor(code), code));
        }

        public void onPending(List<Object> purchases) {
            try {
                JSONArray result = new JSONArray();
                Iterator iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    Object purchase = iterator.next();
                    // No purchase type is ever built, so any non-null entry fails the cast
                    if (purchase != null) {
                        throw new ClassCastException();
                    }
                }
                // Sent only if every entry was null, so "purchases" is always an empty array.
                this.replyTo.send(NativeBridge.errorResult(0, null).put("purchases", result));
            } catch (JSONException e) {
                this.replyTo.send(NativeBridge.errorResult(502, "native_error"));
            }
        }
    }

    /**
     * Answers one push-token request, whether it ends in a token or an error. An AtomicBoolean makes
     * sure only the first callback replies. The reply is built on the UI thread and sent only if the
     * page that asked is still the current document. A good token is returned with a device id that is
     * created once and stored in preferences.
     */
    static final class PushTokenCallback {
        final NativeBridge bridge;
        final AtomicBoolean completed;
        final long generation;
        final JavaScriptReplyProxy proxy;
        final String requestId;

        /**
         * generation and proxy record which page made the request; completed may be shared so that a
         * later callback is ignored.
         */
        public PushTokenCallback(NativeBridge bridge, AtomicBoolean completed, long generation, JavaScriptReplyProxy proxy, String requestId) {
            this.bridge = bridge;
            this.completed = completed;
            this.generation = generation;
            this.proxy = proxy;
            this.requestId = requestId;
        }

        public void onToken(String token) {
            complete(token, null);
        }

        public void onError(String code) {
            complete(null, code);
        }

        private void complete(final String token, final String error) {
            // compareAndSet lets exactly one of onToken or onError through, even if both fire on
            // different threads.
            if (this.completed.compareAndSet(false, true)) {
                this.bridge.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only answer if the requesting page is still the current, attached one
                        Document document = bridge.document;
                        // A reload or a released channel changes the generation or the proxy, so an
                        // old request is dropped without a reply.
                        if (document != null && document.generation == generation && document.proxy == proxy
                                && !bridge.revokedProxies.contains(proxy)) {
                            try {
                                // A token counts only if there is no error and it is not blank and is
                                // at most 1000 characters; a 1001-character token is treated like an
                                // error.
                                if (error == null && token != null && !token.trim().isEmpty() && token.length() <= 1000) {
                                    JSONObject result = NativeBridge.errorResult(0, null).put("vendor", "huawei").put("token", token);
                                    String deviceId = bridge.prefs.getString("device_id", null);
                                    if (deviceId == null) {
                                        deviceId = UUID.randomUUID().toString();
                                        // commit writes the preference before returning, so the id
                                        // this reply sends is the one later reads will see.
                                        bridge.prefs.edit().putString("device_id", deviceId).commit();
                                    }
                                    NativeBridge.postResponse(proxy, requestId, result.put("device_id", deviceId));
                                    return;
                                }
                                // Every error except push_unconfigured, including a rejected token, is
                                // reported as push_unavailable.
                                String errorCode = "push_unconfigured".equals(error) ? "push_unconfigured" : "push_unavailable";
                                NativeBridge.postResponse(proxy, requestId, NativeBridge.errorResult(503, errorCode).put("available", false).put("vendor", "huawei").put("token", JSONObject.NULL));
                            } catch (JSONException e) {
                                NativeBridge.postResponse(proxy, requestId, NativeBridge.errorResult(502, "native_error"));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback that gets the single JSON reply for a billing request.
     */
    interface BillingReply {
        void send(JSONObject response);
    }

    /**
     * Single check that answers whether some capability is supported.
     */
    interface FeatureCheck {
        boolean isSupported();
    }

    /**
     * Subset test only: missing keys pass, so {} returns true for any allowed list.
     */
    public static boolean hasOnlyKeys(JSONObject object, String... allowed) {
        HashSet<String> expected = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!expected.contains(names.next())) { return false; }
        }
        return true;
    }

    public static void requireExactKeys(JSONObject object, String... expected) {
        // Equal count plus the subset test means exactly the expected keys, provided the expected
        // names are distinct; a null object throws invalid_params.
        if (object == null || object.length() != expected.length || !hasOnlyKeys(object, expected)) {
            throw new IllegalArgumentException("invalid_params");
        }
    }

    public static String optValidatedId(JSONObject object, String key) {
        // Absent or JSON null means no id. Any other non-string, or a string outside idPattern,
        // throws.
        if (!object.has(key) || object.isNull(key)) { return null; }
        Object value = object.opt(key);
        if (!(value instanceof String) || !idPattern.matcher((String) value).matches()) {
            throw new IllegalArgumentException("invalid_practice_reference");
        }
        return (String) value;
    }

    /**
     * The error code comes from the key, for example "title" gives invalid_title. Length is
     * counted in UTF-16 chars.
     */
    public static String optBoundedString(JSONObject object, String key, int maximumLength) {
        if (!object.has(key) || object.isNull(key)) { return null; }
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).length() > maximumLength) {
            throw new IllegalArgumentException("invalid_" + key);
        }
        return (String) value;
    }

    /**
     * errno 0 means success, and the error key is added only for a non-null code.
     */
    public static JSONObject errorResult(int statusCode, String errorCode) {
        JSONObject result = new JSONObject();
        try {
            result.put("errno", statusCode);
            if (errorCode != null) { result.put("error", errorCode); }
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        return result;
    }

    /**
     * A null target sends nothing. A null requestId leaves request_id out, because JSONObject.put
     * removes a key whose value is null.
     */
    public static void postResponse(JavaScriptReplyProxy target, String requestId, JSONObject result) {
        if (target == null) { return; }
        try {
            String response = new JSONObject()
                .put("version", 1)
                .put("request_id", requestId)
                .put("result", result)
                .toString();
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw WebViewFeatureInternal.getUnsupportedOperationException();
            }
            target.postMessage(response);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
