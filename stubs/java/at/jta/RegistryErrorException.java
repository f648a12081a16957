/*
 * Stand-in for the Windows registry library at.jta: a registry access error (see Regor).
 */
package at.jta;

public class RegistryErrorException extends Exception {

    public RegistryErrorException(String message) {
        super(message);
    }
}
