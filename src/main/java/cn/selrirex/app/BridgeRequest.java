/*
 * Abstract base type with no members, named as the return type of BillingValidator.parseRequest.
 */
package cn.selrirex.app;

public abstract class BridgeRequest {
}
