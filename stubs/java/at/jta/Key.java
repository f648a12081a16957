/*
 * Stand-in for the Windows registry library at.jta: an opened registry key (see Regor).
 */
package at.jta;

public class Key {
}
