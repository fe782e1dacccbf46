/*
 * Declares an empty class with no fields or methods.
 */
package cn.selrirex.app;

public final class Placeholder {
}
