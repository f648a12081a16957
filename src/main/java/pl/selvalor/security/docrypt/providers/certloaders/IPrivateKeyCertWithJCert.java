/*
 * Exposes a java.security private key, its X509 certificate and the certificate chain through one
 * object.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public interface IPrivateKeyCertWithJCert {
    public PrivateKey getJPrivateKey();
    public X509Certificate getJCert();
    public Certificate[] getJCertChain();
}
