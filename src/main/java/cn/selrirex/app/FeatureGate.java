/*
 * Looks up features by name and lists the abstract checks and hooks that a gate must provide for
 * bridge calls and state changes. The static lookup and the instance methods don't depend on each
 * other.
 */
package cn.selrirex.app;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

import bridge.BridgeCall;
import bridge.Caller;
import bridge.State;

public abstract class FeatureGate {
    /**
     * Gathers every registered entry whose name matches exactly, throws if none match, and returns
     * true if any match is available or in preview. For example, two entries with the same name,
     * one unavailable and one in preview, give true.
     */
    public static boolean isFeatureEnabled(String name) {
        // Reading one feature loads WebViewFeatureInternal, which registers every ApiFeature that
        // values() returns.
        ApiFeature featureRegistry = WebViewFeatureInternal.WEB_MESSAGE_LISTENER;
        Collection<ApiFeature> features = Collections.unmodifiableSet(ApiFeature.values());
        Set<ApiFeature> matches = new HashSet<>();
        for (ApiFeature feature : features) {
            if (feature.getPublicFeatureName().equals(name)) {
                matches.add(feature);
            }
        }
        // An unknown name throws instead of returning false, so callers must pass only registered
        // names.
        if (matches.isEmpty()) {
            throw new RuntimeException("Unknown feature " + name);
        }
        Iterator<ApiFeature> it = matches.iterator();
        while (it.hasNext()) {
            ApiFeature match = it.next();
            if (match.isSupportedByFramework() || match.isSupportedByWebView()) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean checkAccess(BridgeCall call, Caller caller);

    public abstract boolean checkCall(BridgeCall call, Object from, Object to);

    public abstract boolean checkTransition(BridgeCall call, State from, State to);

    public abstract void onStateChanged(State from, State to);

    public abstract void onThreadAttached(State state, Thread thread);
}
