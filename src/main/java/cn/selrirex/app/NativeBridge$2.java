/*
 * Turns the result of a purchase into one JSON reply sent through a NativeBridge$BillingReply.
 * Error codes are narrowed and given a status number as in the other billing callbacks. A receipt
 * map is copied entry by entry into a JSONObject and sent under "receipt" only if every value is
 * present.
 */
package cn.selrirex.app;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NativeBridge$2 {
    final NativeBridge bridge;
    final NativeBridge$BillingReply replyTo;

    public NativeBridge$2(NativeBridge bridge, NativeBridge$BillingReply replyTo) {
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
        NativeBridge$BillingReply billingReply = this.replyTo;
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
