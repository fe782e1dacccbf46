/*
 * Single check that answers whether some capability is supported.
 */
package cn.selrirex.app;

interface NativeBridge$FeatureCheck {
    boolean isSupported();
}
