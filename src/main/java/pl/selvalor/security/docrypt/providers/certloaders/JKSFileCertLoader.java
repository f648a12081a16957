/*
 * Reads certificates and private keys from a JKS keystore file. The constructor only stores the
 * path, load(password) creates and fills the keystore, and the getters read entries from it by
 * alias. load must therefore succeed before getCert or getPrivateKeyCert is called, or the
 * keystore field is still null.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.ICert;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IPrivateKeyCert;

public class JKSFileCertLoader implements ICertLoader {

    private KeyStore keystore;
    private String filename;

    /**
     * Nothing is opened here; a missing file surfaces only in load, as a DocryptException.
     */
    public JKSFileCertLoader(String filename) throws DocryptException {
        this.filename = filename;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean load(String password) throws DocryptException {

        try {
            keystore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new DocryptException(e);
        }
        try {
            InputStream inputStream = new FileInputStream(filename);
            // KeyStore.load reports a wrong password or malformed data as IOException, which the
            // last catch turns into false, while a missing file is rethrown; FileNotFoundException
            // is caught first because it is a subclass of IOException.
            keystore.load(inputStream, password.toCharArray());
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
        // A null or empty alias selects the first alias in the keystore's enumeration, whatever
        // kind of entry it is.
        if (certname == null || certname.equals("")) {
            try {
                certname = keystore.aliases().nextElement();
            } catch (KeyStoreException e) {
                throw new DocryptException(e);
            }
        }

        X509Certificate jcert;
        PrivateKey privateKey;

        try {
            // An unknown alias yields null here, and getKey also yields null for an entry that
            // holds no key. Without a password (getCert) no key is read. The nulls pass into
            // PrivateKeyCert.
            jcert = (X509Certificate) keystore.getCertificate(certname);
            privateKey = password != null ? (PrivateKey) keystore.getKey(certname, password.toCharArray()) : null;
        } catch (KeyStoreException e) {
            throw new DocryptException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (UnrecoverableKeyException e) {
			throw new DocryptException(e);
        }
        return new PrivateKeyCert(jcert, privateKey);
    }
}
