/*
 * Answers one push-token request, whether it ends in a token or an error. An AtomicBoolean makes
 * sure only the first callback replies. The reply is built on the UI thread and sent only if the
 * page that asked is still the current document. A good token is returned with a device id that is
 * created once and stored in preferences.
 */
package cn.selrirex.app;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import messaging.ReplyChannel;

class NativeBridge$4 {
    final NativeBridge bridge;
    final AtomicBoolean completed;
    final long generation;
    final ReplyChannel proxy;
    final String requestId;

    /**
     * generation and proxy record which page made the request; completed may be shared so that a
     * later callback is ignored.
     */
    public NativeBridge$4(NativeBridge bridge, AtomicBoolean completed, long generation, ReplyChannel proxy, String requestId) {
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
                    NativeBridge$Document document = bridge.currentDocument;
                    // A reload or a released channel changes the generation or the proxy, so an
                    // old request is dropped without a reply.
                    if (document != null && document.generation == generation && document.proxy == proxy
                            && !bridge.releasedProxies.contains(proxy)) {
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
