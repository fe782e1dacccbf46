/*
 * Callback that gets the single JSON reply for a billing request.
 */
package cn.selrirex.app;

import org.json.JSONObject;

interface NativeBridge$BillingReply {
    void send(JSONObject response);
}
