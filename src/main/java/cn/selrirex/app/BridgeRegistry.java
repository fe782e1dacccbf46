/*
 * Holds a weak reference to the bridge whose listener was attached last, so the registry never
 * keeps a bridge alive.
 */
package cn.selrirex.app;

import java.lang.ref.WeakReference;

/** Process-wide weak handle to the bridge whose message listener is attached. */
public abstract class BridgeRegistry {
    public static WeakReference<NativeBridge> current = new WeakReference<>(null);
}
