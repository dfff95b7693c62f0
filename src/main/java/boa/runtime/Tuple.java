/*
 * Marker interface with no members.
 */
package boa.runtime;

public interface Tuple {
}
