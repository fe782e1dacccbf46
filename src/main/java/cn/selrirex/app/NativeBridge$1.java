/*
 * Turns the results of a product query into JSON replies sent through a NativeBridge$BillingReply.
 * Errors are narrowed to four billing codes and given a status number, and a product list becomes
 * a status-zero reply with a "products" array.
 */
package cn.selrirex.app;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class NativeBridge$1 {
    BridgeRequest request;
    final NativeBridge bridge;
    final NativeBridge$BillingReply replyTo;

    public NativeBridge$1(NativeBridge bridge, BridgeRequest request, NativeBridge$BillingReply replyTo) {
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
