/*
 * Lists the bridge method names that are accepted, and those that take no parameters, as read-only
 * sets.
 */
package cn.selrirex.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class MethodAllowlist {
    public static final Set<String> allowedMethods = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"ready", "getAppInfo", "getDeviceId", "setOrientation", "routeChanged", "requestNotificationPermission", "getPushToken", "share", "openExternal", "authorize", "cancelAuthorization", "queryProducts", "purchase", "queryPendingPurchases"})));
    /**
     * Every method in this set is also in allowedMethods.
     */
    public static final Set<String> parameterlessMethods = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"getAppInfo", "getDeviceId", "requestNotificationPermission", "getPushToken"})));

    /**
     * Throws unless the name is null-free, in the parameterless set, and comes with zero
     * parameters. Example: "share" with size 0 throws, and "getAppInfo" with size 1 throws.
     */
    public static void requireNoParams(int size, String method) {
        if (method == null || !parameterlessMethods.contains(method) || size != 0) {
            throw new IllegalArgumentException("invalid_params");
        }
    }
}
