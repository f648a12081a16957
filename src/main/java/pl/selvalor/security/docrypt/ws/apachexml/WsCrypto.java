/*
 * Supplies WSS4J with the one certificate and private key that WsSigner signs with, read at
 * construction from files or byte arrays by the cert loaders. Both fields are set once in a
 * constructor and only read afterwards. Only getCertificates, getX509Certificates(CryptoType) and
 * getPrivateKey(String, String) hand out key material, and all three ignore their arguments. The
 * remaining methods return null or false, or throw, so the object serves signing rather than trust
 * checking.
 */
package pl.selvalor.security.docrypt.ws.apachexml;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoType;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ws.certloaders.ByteCertLoader;
import pl.selvalor.security.docrypt.ws.certloaders.BytePrivateKeyLoader;
import pl.selvalor.security.docrypt.ws.certloaders.FileCertLoader;
import pl.selvalor.security.docrypt.ws.certloaders.FilePrivateKeyLoader;

/**
 * Crypto backed by exactly one certificate and one private key. Keystore and alias lookups return
 * null. The methods after validateCertPath, but getX509Certificates(CryptoType), throw
 * RuntimeException.
 */
public class WsCrypto implements Crypto {

    /**
     * Set from the loader's certificate by a cast, so a loaded certificate that is not X.509 fails
     * with ClassCastException.
     */
    private X509Certificate certificate;
    /**
     * Returned unchanged by getPrivateKey(String, String).
     */
    private PrivateKey privateKey ;
    
    /**
     * Each loader's load() runs before its getter reads the result. A failure there reaches the
     * caller as DocryptException, and no object is built.
     */
    public WsCrypto(String certFileName, String privateKeyFileName) throws DocryptException {
    	
    	FileCertLoader fcl = new FileCertLoader(certFileName);
		fcl.load();	
		certificate = (X509Certificate) fcl.getCert() ;
		FilePrivateKeyLoader fpl = new FilePrivateKeyLoader(privateKeyFileName);
		fpl.load();
		privateKey = fpl.getPrivateKey();
    }

    /**
     * Same sequence as the file constructor, reading the certificate and the key from the given
     * byte arrays instead.
     */
    public WsCrypto(byte byteCert[], byte bytePrivateKey[]) throws DocryptException {
    	
    	ByteCertLoader bcl = new ByteCertLoader(byteCert);
		bcl.load();	
		certificate = (X509Certificate) bcl.getCert() ;
		BytePrivateKeyLoader bpl = new BytePrivateKeyLoader(bytePrivateKey);
		bpl.load();
		privateKey = bpl.getPrivateKey();
    }

    /**
     * No keystore stands behind the alias lookups, so each of them answers null whatever it is
     * asked.
     */
    public String getAliasForX509Cert(Certificate arg0) throws WSSecurityException {
        return null;
    }

    public String getAliasForX509Cert(String arg0) throws WSSecurityException {
        return null;
    }

    public String getAliasForX509Cert(byte[] arg0) throws WSSecurityException {
        return null;
    }

    public String getAliasForX509Cert(String arg0, BigInteger arg1)
            throws WSSecurityException {
        return null;
    }

    public String getAliasForX509CertThumb(byte[] arg0)
            throws WSSecurityException {
        return null;
    }

    public String[] getAliasesForDN(String arg0) throws WSSecurityException {
        return null;
    }

    /**
     * Returns null, as do getCertificateFactory, getSKIBytesFromCert, getX509Certificates(byte[],
     * boolean) and loadCertificate below; this object hands out no encoded or parsed certificates.
     */
    public byte[] getCertificateData(boolean arg0, X509Certificate[] arg1)
            throws WSSecurityException {
        return null;
    }

    @Override
    public CertificateFactory getCertificateFactory() throws WSSecurityException {
        return null;
    }

    /**
     * The alias is ignored: every call returns a new one-element array holding the loaded
     * certificate.
     */
    public X509Certificate[] getCertificates(String arg0)
            throws WSSecurityException {
        return new X509Certificate[] {certificate};
    }

    public String getDefaultX509Alias() {
        return null;
    }

    public KeyStore getKeyStore() {
        return null;
    }

    /**
     * Alias and password are ignored; the key loaded at construction is returned for any request.
     */
    @Override
    public PrivateKey getPrivateKey(String alias, String password) {
        return privateKey;
    }

    @Override
    public byte[] getSKIBytesFromCert(X509Certificate arg0)
            throws WSSecurityException {
        return null;
    }

    public X509Certificate[] getX509Certificates(byte[] arg0, boolean arg1)
            throws WSSecurityException {
        return null;
    }

    @Override
    public X509Certificate loadCertificate(InputStream arg0)
            throws WSSecurityException {
        return null;
    }

    /**
     * Always false: this object accepts no certificate path.
     */
    public boolean validateCertPath(X509Certificate[] arg0)
            throws WSSecurityException {
        return false;
    }

	/**
	 * Each method below, but getX509Certificates(CryptoType), throws an unchecked RuntimeException
	 * rather than WSSecurityException, so handlers that catch only the checked type do not catch it.
	 */
	@Override
	public byte[] getBytesFromCertificates(X509Certificate[] arg0) throws WSSecurityException {
		throw new RuntimeException("Metoda getBytesFromCertificates nie jest zaimplementowana");
	}

	@Override
	public X509Certificate[] getCertificatesFromBytes(byte[] arg0) throws WSSecurityException {
		throw new RuntimeException("Metoda getCertificatesFromBytes nie jest zaimplementowana");
	}

	@Override
	public String getCryptoProvider() {
		throw new RuntimeException("Metoda getCryptoProvider nie jest zaimplementowana");
	}

	@Override
	public String getDefaultX509Identifier() throws WSSecurityException {
		throw new RuntimeException("Metoda getDefaultX509Identifier nie jest zaimplementowana");
	}

	@Override
	public PrivateKey getPrivateKey(X509Certificate arg0, CallbackHandler arg1) throws WSSecurityException {
		throw new RuntimeException("Metoda getPrivateKey nie jest zaimplementowana");
	}

	/**
	 * WSS4J asks this for the signing certificate. The type is ignored and the loaded certificate
	 * is returned by getCertificates(String).
	 */
	@Override
	public X509Certificate[] getX509Certificates(CryptoType arg0) throws WSSecurityException {
		// Passing null is harmless because getCertificates never reads its alias.
		return getCertificates(null);
	}

	@Override
	public String getX509Identifier(X509Certificate arg0) throws WSSecurityException {
		throw new RuntimeException("Metoda getX509Identifier nie jest zaimplementowana");
	}

	@Override
	public void setCertificateFactory(String arg0, CertificateFactory arg1) {
		throw new RuntimeException("Metoda setCertificateFactory nie jest zaimplementowana");
	}

	@Override
	public void setCryptoProvider(String arg0) {
		throw new RuntimeException("Metoda setCryptoProvider nie jest zaimplementowana");
	}

	@Override
	public void setDefaultX509Identifier(String arg0) {
		throw new RuntimeException("Metoda setDefaultX509Identifier nie jest zaimplementowana");
	}

	@Override
	public boolean verifyTrust(X509Certificate[] arg0) throws WSSecurityException {
		throw new RuntimeException("Metoda verifyTrust(X509Certificate[] arg0) nie jest zaimplementowana");
	}

	@Override
	public boolean verifyTrust(PublicKey arg0) throws WSSecurityException {
		throw new RuntimeException("Metoda verifyTrust(PublicKey arg0) nie jest zaimplementowana");
	}

	@Override
	public boolean verifyTrust(X509Certificate[] arg0, boolean arg1) throws WSSecurityException {
		throw new RuntimeException("Metoda verifyTrust(X509Certificate[] arg0, boolean arg1) nie jest zaimplementowana");
	}
    
}
