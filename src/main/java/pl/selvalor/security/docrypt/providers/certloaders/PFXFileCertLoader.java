/*
 * Loads a PKCS#12 keystore through the Bouncy Castle provider registered as "BC" and turns its
 * first private-key entry into a PrivateKeyCert. The bytes come from a file path or from a stream
 * the caller supplies. load(password) parses them and getPrivateKeyCert then reads from the filled
 * keystore, so load has to run first. If no "BC" provider is registered, load throws
 * DocryptException.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ICert;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IPrivateKeyCert;

/**
 *
 * Ładowanie certyfikatu z pliku PFX/P12
 * 
 */
public class PFXFileCertLoader implements ICertLoader {

    private KeyStore keystore;
    /**
     * Source of the keystore bytes, read by load.
     */
    private InputStream keyFileInputStream;

    /**
     * The file is opened right away, so a missing file throws FileNotFoundException from this
     * constructor rather than from load.
     */
    public PFXFileCertLoader(String filename) throws DocryptException, FileNotFoundException {
        keyFileInputStream = new FileInputStream(filename);
    }

    public PFXFileCertLoader(InputStream keyInputStream) throws DocryptException, FileNotFoundException {
        this.keyFileInputStream = keyInputStream;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Try to load PFX file. Use password as a PFX password
     */
    public boolean load(String password) throws DocryptException {
        try {
            keystore = KeyStore.getInstance("pkcs12", "BC");
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(PFXFileCertLoader.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocryptException(ex);
        } catch (KeyStoreException e) {
            throw new DocryptException(e);
        }

        try {
            // A null password is passed as a null array, which KeyStore.load permits; an
            // IOException, such as one caused by a wrong password, yields false instead of an
            // exception.
            if (password != null) {
                keystore.load(keyFileInputStream, password.toCharArray());
            } else {
                keystore.load(keyFileInputStream, null);
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (CertificateException e) {
            throw new DocryptException(e);
        } catch (FileNotFoundException e) {
            throw new DocryptException(e);
        } catch (IOException e) {
            return false;
        }
    }

    public ICert getCert(String certname) throws DocryptException {
        return getPrivateKeyCert(certname, null);
    }

    public boolean isPasswordNeeded() {
        return true;
    }

    public IPrivateKeyCert getPrivateKeyCert(String certname, String password) throws DocryptException {
        X509Certificate jcert = null;
        PrivateKey privateKey = null;
        Certificate certChain[] = null;
        // Stays null when no password is given, so a call through getCert asks getKey with a null
        // password.
        char[] passwd = null;

        if (password != null) {
            passwd = password.toCharArray();
        }
        // TODO: Funkcjonalność wymaga zaimplementowania
        if (certname == null || certname.equals("")) {
            try {
                boolean keyloaded=false;
                Enumeration<String> aliases = keystore.aliases();
                // Walks the aliases until the first key entry: certificate-only entries are
                // skipped and keyloaded stops the loop after one key, so with aliases "ca"
                // (certificate only) then "me" (key) only "me" is used.
                while (!keyloaded && aliases.hasMoreElements()) {
                    certname = aliases.nextElement();
                    if (keystore.isKeyEntry(certname)) {
                        privateKey = (PrivateKey) keystore.getKey(certname, passwd);

                        // The chain's first element is taken as the certificate, since KeyStore
                        // orders a chain from the entry's own certificate toward its issuers.
                        certChain = keystore.getCertificateChain(certname);
                        if (certChain.length > 0) {
                            jcert = (X509Certificate) certChain[0];
                        }

                        keyloaded = true;
                    }
                }

                // With no key entry in the keystore, the object is built with a null certificate,
                // key and chain.
                return new PrivateKeyCert(jcert, privateKey, certChain);
            } catch (KeyStoreException e) {
                throw new DocryptException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new DocryptException(e);
            } catch (UnrecoverableKeyException e) {
                throw new DocryptException(e);
            }
        } else {
            return null;
        }
    }
}
