/*
 * An action name with its parameter map, both stored as passed.
 */
package cn.selrirex.app;

import java.util.Map;

/** Action name with its parameters. */
public final class ActionRequest {
    public final String action;
    public final Map<String, Object> params;

    public ActionRequest(String action, Map<String, Object> params) {
        this.action = action;
        this.params = params;
    }
}
