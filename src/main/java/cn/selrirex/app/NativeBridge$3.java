/*
 * Turns the result of a pending-purchase query into JSON replies sent through a
 * NativeBridge$BillingReply. Errors are narrowed to four billing codes and given a status number,
 * and the list becomes a status-zero reply with a "purchases" array.
 */
package cn.selrirex.app;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class NativeBridge$3 {
    final NativeBridge bridge;
    final NativeBridge$BillingReply replyTo;

    public NativeBridge$3(NativeBridge bridge, NativeBridge$BillingReply replyTo) {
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
