/*
 * Pairs a page generation with its reply channel, and the push-token callback checks both before
 * it replies.
 */
package cn.selrirex.app;

import messaging.ReplyChannel;

final class NativeBridge$Document {
    final long generation;
    final ReplyChannel proxy;

    public NativeBridge$Document(long generation, ReplyChannel proxy) {
        this.generation = generation;
        this.proxy = proxy;
    }
}
