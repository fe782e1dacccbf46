/*
 * State that MainActivity builds once and hands to every NativeBridge it creates.
 */
package cn.selrirex.app;

public final class BridgeState {
    public BridgeState(int flags) {
    }
}
