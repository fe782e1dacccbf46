/*
 * Source of a pending deep link as a JSON object, taken by a single call.
 */
package cn.selrirex.app;

import org.json.JSONObject;

public interface NativeBridge$PendingDeepLinkProvider {
    JSONObject takePendingDeepLink();
}
