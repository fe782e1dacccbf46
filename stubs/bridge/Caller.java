/*
 * Stand-in: an empty type named only in FeatureGate's abstract method signatures; no served
 * package provides it.
 */
package bridge;

public interface Caller {
}
