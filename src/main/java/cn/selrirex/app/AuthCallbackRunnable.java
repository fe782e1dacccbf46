/*
 * Delivers the outcome of an auth request to the page, but only while the generation and reply
 * target it started with are still current. An error payload is mapped to a status code and posted
 * as that error. Otherwise the extras become a credential object, sent together with the provider
 * type and transaction id.
 */
package cn.selrirex.app;

import java.util.Map;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthCallbackRunnable implements Runnable {
    public final NativeBridge bridge;
    public final long generation;
    public final JavaScriptReplyProxy reply;
    public final RequestEnvelope result;
    public final String requestId;

    public AuthCallbackRunnable(
            NativeBridge bridge,
            long generation,
            JavaScriptReplyProxy reply,
            RequestEnvelope result,
            String requestId) {
        this.bridge = bridge;
        this.generation = generation;
        this.reply = reply;
        this.result = result;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        NativeBridge owner = bridge;
        NativeBridge.Document current = owner.document;
        // If a ready has since started a new document or revoked this reply target, the result is
        // discarded without a reply.
        if (current == null || current.generation != generation
                || current.proxy != reply || owner.revokedProxies.contains(reply)) return;
        if (result.payload != null) {
            // Known codes map to fixed statuses, so auth_cancelled gives 499 and auth_unsupported
            // gives 503, while any unknown code becomes 502 and keeps its own text.
            int status = "auth_invalid".equals(result.payload) ? 400
                    : "auth_busy".equals(result.payload) ? 409
                    : "auth_cancelled".equals(result.payload) ? 499
                    : "auth_expired".equals(result.payload) ? 504
                    : ("auth_unconfigured".equals(result.payload) || "auth_unsupported".equals(result.payload))
                    ? 503 : 502;
            NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(status, result.payload));
            return;
        }
        try {
            JSONObject credential = new JSONObject();
            for (Map.Entry<String, Object> entry : result.extras.entrySet()) {
                // Every extra must be a string, and a single non-string value aborts with 502
                // auth_invalid so that no partial credential is sent.
                if (!(entry.getValue() instanceof String)) {
                    NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(502, "auth_invalid"));
                    return;
                }
                credential.put(entry.getKey(), entry.getValue());
            }
            // Success builds on errorResult(0, null), the same base the ready snapshot uses.
            NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(0, null)
                    .put("provider", result.type)
                    .put("transaction_id", result.id)
                    .put("credential", credential));
        } catch (JSONException e) {
            NativeBridge.postResponse(reply, requestId, NativeBridge.errorResult(502, "native_error"));
        }
    }
}
