/*
 * Validates JSON messages sent from the web page and routes them to native code, and also hands
 * out the activity's pending deep link. handleBridgeMessage drops a message that has no user
 * gesture, has no origin accepted by the bridge policy, or targets a revoked reply. It then checks
 * the envelope shape, the request id and the allowlisted action. A "ready" action starts a new
 * document generation, revokes the previous reply target and answers with a snapshot of practice,
 * foreground, auth, billing and deep-link state. Any other action is dispatched only once a
 * document exists, and failures are reported as status codes with short error strings built by
 * errorResult.
 */
package cn.selrirex.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Iterator;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.JavaScriptReplyProxyImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeRequestHandler implements NativeBridge.PendingDeepLinkProvider, WebViewCompat.WebMessageListener {
    public final int kind;
    public final Object owner;

    public BridgeRequestHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void handleBridgeMessage(
            WebMessageCompat request, Uri sourceOrigin, boolean userGesture, JavaScriptReplyProxyImpl reply) {
        NativeBridge bridge = (NativeBridge) owner;
        // A message that fails any of these checks is dropped with no reply at all.
        if (!bridge.listenerAttached || !userGesture || sourceOrigin == null) return;
        String source = sourceOrigin.toString();
        // The raw text must be non-null, at most 16384 characters long and parse as a JSON object,
        // and a reply target already revoked by a later ready is ignored.
        if (!bridge.policy.isRootUrl(source) || request.getData() == null
                || request.getData().length() > 16384 || bridge.revokedProxies.contains(reply)) return;

        JSONObject envelope;
        try {
            envelope = new JSONObject(request.getData());
        } catch (JSONException e) {
            NativeBridge.postResponse(reply, "", NativeBridge.errorResult(400, "invalid_request"));
            return;
        }

        Object rawRequestId = envelope.opt("request_id");
        // A request_id that is not a string, such as 42, becomes the empty string before the
        // pattern check, and until a valid id is known, errors are posted with an empty id.
        String requestId = rawRequestId instanceof String ? (String) rawRequestId : "";
        if (!NativeBridge.qualifiedIdPattern.matcher(requestId).matches()) {
            NativeBridge.postResponse(reply, "", NativeBridge.errorResult(400, "invalid_request"));
            return;
        }
        // The envelope must carry the integer version 1, a string action and an object params,
        // with no keys beyond those four, so "version":"1" or an extra "meta" key gets 400
        // invalid_request.
        if (!(envelope.opt("version") instanceof Integer) || (Integer) envelope.opt("version") != 1
                || !(envelope.opt("action") instanceof String) || !NativeBridge.hasOnlyKeys(envelope, "version", "request_id", "action", "params")
                || !envelope.has("params") || !(envelope.opt("params") instanceof JSONObject)) {
            // Once a document exists, errors go through replyIfCurrent with that document's
            // generation instead of being posted directly.
            NativeBridge.Document document = bridge.document;
            if (document == null) {
                NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(400, "invalid_request"));
            } else {
                bridge.replyIfCurrent(reply, document.generation, requestId, NativeBridge.errorResult(400, "invalid_request"));
            }
            return;
        }

        String action = envelope.optString("action", "");
        // An action outside MethodAllowlist.allowedMethods gets 404 unknown_action before params
        // is read.
        if (action == null || !MethodAllowlist.allowedMethods.contains(action)) {
            NativeBridge.Document document = bridge.document;
            if (document == null) {
                NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(404, "unknown_action"));
            } else {
                bridge.replyIfCurrent(reply, document.generation, requestId, NativeBridge.errorResult(404, "unknown_action"));
            }
            return;
        }
        JSONObject params = envelope.optJSONObject("params");
        if ("ready".equals(action)) {
            // ready takes no parameters, so any key in params gives 400 invalid_params.
            if (params.length() != 0 || !bridge.policy.isRootUrl(source)) {
                NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(400, "invalid_params"));
                return;
            }
            // The previous document's reply target is revoked unless that same target sends ready
            // again, so its later messages fail the revoked check above.
            if (bridge.document != null && bridge.document.proxy != reply) bridge.revokedProxies.add(bridge.document.proxy);
            // Each ready takes a fresh generation from the shared counter, and the pending
            // permission request and exit deadline are reset along with the document.
            long generation = NativeBridge.nextId.incrementAndGet();
            synchronized (bridge.dispatcher) {}
            bridge.document = new NativeBridge.Document(generation, reply);
            bridge.permissionRequest = null;
            bridge.exitDeadline = 0L;
            JSONObject canonical = NativeBridge.errorResult(0, null);
            try {
                SharedPreferences preferences = bridge.prefs;
                String userId = preferences.getString("practice_user_id", null);
                String inningId = preferences.getString("practice_inning_id", null);
                // practiceReference is JSON null unless both the user id and the inning id are
                // stored.
                canonical.put("practiceReference", userId == null || inningId == null ? JSONObject.NULL
                        : new JSONObject().put("user_id", userId).put("inning_id", inningId));
                canonical.put("foreground", bridge.foreground);
                JSONObject auth = new JSONObject();
                try {
                    JSONArray providers = new JSONArray();
                    Iterator iterator = bridge.dispatcher.getExtensions().iterator();
                    if (iterator.hasNext()) {
                        // Provider entries cannot be described; any entry fails.
                        if (iterator.next() != null) throw new ClassCastException();
                        throw new NullPointerException();
                    }
                    auth.put("version", 1).put("providers", providers);
                } catch (JSONException e) {
                    canonical = NativeBridge.errorResult(502, "native_error");
                }
                canonical.put("auth", auth)
                        .put("billing", new JSONObject().put("version", 1).put("provider", "").put("available", false));
                NativeBridge.PendingDeepLinkProvider provider = bridge.deepLinkProvider;
                // takePendingDeepLink runs once per ready, and the implementation below clears the
                // link as it returns it.
                Object pendingDeepLink = provider == null ? null : provider.takePendingDeepLink();
                canonical.put("pendingDeepLink", pendingDeepLink == null ? JSONObject.NULL : pendingDeepLink);
            } catch (JSONException e) {
                // Any JSON failure replaces the whole snapshot with 502 native_error.
                canonical = NativeBridge.errorResult(502, "native_error");
            }
            bridge.replyIfCurrent(reply, generation, requestId, canonical);
            return;
        }

        NativeBridge.Document document = bridge.document;
        // With no document the request gets 504 not_ready, while a document with generation zero
        // drops it without a reply.
        if (document == null || document.generation == 0L) {
            if (document == null) NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(504, "not_ready"));
            return;
        }
        // The generation is read before dispatch, so the reply is matched against the document
        // that was current when the request started.
        long generation = document.generation;
        JSONObject result;
        try {
            result = bridge.dispatchAction(action, params, requestId);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            result = NativeBridge.errorResult(400, message != null ? message : "invalid_params");
        } catch (JSONException e) {
            result = NativeBridge.errorResult(400, "invalid_params");
        } catch (Exception e) {
            result = NativeBridge.errorResult(502, "native_error");
        }
        // A null result sends nothing from here.
        if (result != null) bridge.replyIfCurrent(reply, generation, requestId, result);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        handleBridgeMessage(message, sourceOrigin, isMainFrame, (JavaScriptReplyProxyImpl) replyProxy);
    }

    @Override
    public JSONObject takePendingDeepLink() {
        // Both branches read and then clear MainActivity.pendingDeepLink, so a stored link is
        // returned once and later calls get null until a new one is set.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                JSONObject link = activity.pendingDeepLink;
                activity.pendingDeepLink = null;
                return link;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                JSONObject link = activity.pendingDeepLink;
                activity.pendingDeepLink = null;
                return link;
            }
        }
    }
}
