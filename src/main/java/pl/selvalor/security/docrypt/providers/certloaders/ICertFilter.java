/*
 * Single-method test returning true or false for a given X509 certificate.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.security.cert.X509Certificate;

public interface ICertFilter {
    public boolean check(X509Certificate cert);
}
