/*
 * Groups the page generation, reply channel, request id and request code of a permission request
 * into one value that cannot be changed after it is built.
 */
package cn.selrirex.app;

import messaging.ReplyChannel;

final class NativeBridge$PermissionRequest {
    final long generation;
    final String id;
    final ReplyChannel proxy;
    final int requestCode;

    public NativeBridge$PermissionRequest(long generation, ReplyChannel proxy, String id, int requestCode) {
        this.generation = generation;
        this.proxy = proxy;
        this.id = id;
        this.requestCode = requestCode;
    }
}
