/*
 * Pairs a certificate, held by the Cert base class, with its private key and an optional
 * certificate chain, and exposes them through the JCA accessor interfaces.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.selvalor.security.docrypt.IPrivateKeyCert;

public class PrivateKeyCert extends Cert implements IPrivateKeyCert, ICertWithJPrivateKey, IPrivateKeyCertWithJCert, ICertWithJCert {
    private PrivateKey privateKey;
    private java.security.cert.Certificate[] certChain;
    
    /**
     * Leaves the chain unset, so getJCertChain returns null for such instances.
     */
    public PrivateKeyCert(X509Certificate jcert, PrivateKey privateKey) {
        this(jcert, privateKey, null);
    }
    
    public PrivateKeyCert(X509Certificate jcert, PrivateKey privateKey, java.security.cert.Certificate[] certChain) {
        super(jcert);
        this.privateKey = privateKey;
        this.certChain = certChain;
    }
    
    public PrivateKey getJPrivateKey() {
        return privateKey;
    }

    public java.security.cert.Certificate[] getJCertChain() {
        return certChain;
    }

    
}
