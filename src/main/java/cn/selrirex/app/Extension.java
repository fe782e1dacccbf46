/*
 * Marker type with no members, which HookRegistry compares by identity.
 */
package cn.selrirex.app;

public final class Extension {
}
