/*
 * Gives access to the underlying java.security X509Certificate object.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.security.cert.X509Certificate;

public interface ICertWithJCert {
    public X509Certificate getJCert();
}
