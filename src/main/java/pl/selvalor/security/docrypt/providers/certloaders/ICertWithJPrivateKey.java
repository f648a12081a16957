/*
 * Gives access to the underlying java.security PrivateKey object.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.security.PrivateKey;

public interface ICertWithJPrivateKey {
    public PrivateKey getJPrivateKey();
}
