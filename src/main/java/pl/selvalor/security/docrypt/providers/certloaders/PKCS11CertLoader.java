/*
 * Locates a certificate and its private key on a PKCS#11 smart card through the JDK SunPKCS11
 * provider. For each slot it tries, load calls loadKeyStore, which makes sure a SunPKCS11 provider
 * configured for that slot is registered and opens the keystore with the password as PIN. It then
 * calls loadPrivateKeyCert, which keeps the first alias whose certificate is currently valid and
 * passes the optional filter. The provider library comes from a local pkcs11.config file, Windows
 * registry entries or fixed paths. The chosen certificate is cached for getCert and
 * getPrivateKeyCert, and the keystore they read is only set during load.
 */
package pl.selvalor.security.docrypt.providers.certloaders;

import at.jta.Key;
import at.jta.RegistryErrorException;
import at.jta.Regor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.login.LoginException;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.DocryptExceptionInvalidPKCS11DllPath;
import pl.selvalor.security.docrypt.ICert;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11CertLoader implements ICertLoader {
    /**
     * Set by loadKeyStore for the slot being tried and then read by pkcs11LoadKeystore and
     * loadPrivateKeyCert, so it refers to the last slot attempted.
     */
    private KeyStore keystore;

    /**
     * Extra test applied after the date check; null means any currently valid certificate is
     * accepted.
     */
    private ICertFilter certfilter;

    /**
     * Filled by load or by the first getPrivateKeyCert call; a later failed load leaves the
     * previous value in place.
     */
    private IPrivateKeyCert loadedPrivateKey;
    /**
     * Slot the next load starts from and counts down from. After a keystore opens it holds that
     * slot, and a PIN failure resets it to 4. loadKeyStore also compares it with the requested
     * slot to decide whether to replace the provider.
     */
    private int lastSlotIndex = 4;
    /**
     * Password in use when the provider was last replaced. It starts as null, so the first
     * comparison with an existing provider always counts as a change.
     */
    private String lastPass = null;

    public PKCS11CertLoader(ICertFilter certfilter) {
        super();
        this.certfilter = certfilter;
    }

    public PKCS11CertLoader() {
        this(null);
    }

    /**
     * @see pl.selvalor.security.docrypt.ICertLoader#isAvailable()
     */
    public boolean isAvailable() {
        // Reports true without probing for a card or library; problems only surface in load.
        return true;
    }

    /**
     * Loads the PKCS11 key store, trying slots from the last used one down to 0,
     * and picks the first certificate that passes the checks.
     *
     * @see pl.selvalor.security.docrypt.ICertLoader#load(java.lang.String)
     */
    public boolean load(String password) throws DocryptException {
        boolean result = false;
        int slotIndex = lastSlotIndex;
        // Set once any slot opened, so a later failure is reported as no matching certificate
        // rather than as a load error.
        boolean loadedAnySlot = false;
        // Becomes true once loadKeyStore returns without throwing; if every slot throws it stays
        // false and the generic load error is raised.
        boolean pinchecked = false;

        DocryptException lastKeyStoreLoadException = null;

        while (!result && slotIndex >= 0) {
            try {
                // The post-decrement happens even if the call throws, so the next pass tries the
                // next lower slot; e.g. a throw on slot 4 moves on to slot 3.
                result = loadKeyStore(password, slotIndex--);
                pinchecked = true;
                LogUtil.log( "loadKeyStore result: " + result );
                // False comes from a PIN-range error code or a failed retry; it ends the whole
                // load without trying lower slots, and the next load restarts at slot 4.
                if (!result) {
                    lastSlotIndex = 4;
                    return false;
                } else {
                    // Undoes the decrement so lastSlotIndex holds the slot that opened; e.g. slot
                    // 2 opening leaves slotIndex at 1 and stores 2.
                    lastSlotIndex = slotIndex+1;
                }

            } catch (DocryptExceptionInvalidPKCS11DllPath ex) {
                // A library path problem affects every slot, so it is passed straight up instead
                // of moving to the next slot.
                throw ex;
            } catch (DocryptException ex) {
                LogUtil.log("loadKeyStore: error -> next");
                // slot could not be loaded, try the next one
                continue;
            }

            if (result) {
                loadedAnySlot = true;

                try {
                    LogUtil.log("loadPrivateKeyCert: null, null");
                    // loadPrivateKeyCert throws rather than returning null when no alias
                    // qualifies, so the catch below is the usual route to a false result and
                    // another pass at a lower slot.
                    loadedPrivateKey = loadPrivateKeyCert();
                    result =  loadedPrivateKey!=null;
                } catch (DocryptException ex) {
                    LogUtil.log("loadProvateKeyCert: exception " + ex.getMessage());
                    result = false;
                }
            }
        }

        // Reached when every slot threw before any keystore load finished.
        if (!result && !pinchecked) {
            LogUtil.log("B\u0139\u201a\u00c4\u2026d podczas \u0139\u201aadowania certyfikatu");
            throw new DocryptException("B\u0139\u201a\u00c4\u2026d podczas \u0139\u201aadowania certyfikatu");
        } else if (!result && loadedAnySlot) {
            LogUtil.log("Nie znaleziono wymaganego certyfikatu (istniej\u00c4\u2026 certyfikaty niespe\u0139\u201aniaj\u00c4\u2026ce wymaga\u0139\u201e)");
            throw new DocryptException("Nie znaleziono wymaganego certyfikatu (istniej\u00c4\u2026 certyfikaty niespe\u0139\u201aniaj\u00c4\u2026ce wymaga\u0139\u201e)");
        } else {
            LogUtil.log("Load ended successfully");
        }
        return result;
    }



    private boolean loadKeyStore(String password, int slotIndex) throws DocryptException {
        return loadKeyStore(password, slotIndex, true);
    }

    /**
     * Returns true when the keystore opens, and false for error codes 160 to 164 or when the
     * single retry also fails. It throws DocryptException when no provider can be set up.
     * repeatOnFailure limits each call to at most two keystore loads.
     */
    private boolean loadKeyStore(String password, int slotIndex, boolean repeatOnFailure) throws DocryptException {
        LogUtil.log("---------------------------------------------------------- LoadKeyStore slot:"+slotIndex);

        //wypisz wszystkie dostepne providery, moze sie przyda
        Provider[] provs  = Security.getProviders();
        // Diagnostic only; the list is logged and not used further.
        StringBuffer providersLog = new StringBuffer("SecurityProviders: ");
        for (int i=0; i<provs.length; i++) {
            providersLog.append(", "+provs[i].getName()+" ("+provs[i].getClass().getName()+")");
        }
        LogUtil.log(providersLog.toString());


        Provider prov = null;
        // slot or password changed since the last load: drop the old provider
        if ((prov = Security.getProvider("SunPKCS11-SmartCard")) != null) {
            // logout ends the token session before removal; a LoginException is only logged, so
            // the removal still happens.
            if (lastSlotIndex != slotIndex || ! password.equals(lastPass)) {
                LogUtil.log("+++++++++++++++++++++++++++++++++ Wy\u0139\u201aadowywanie starego providera");
                AuthProvider ap = (AuthProvider) prov;
                try {
                    ap.logout();
                    LogUtil.log("+++++++++++++++++++++++++++++++++ wylogowano");
                } catch (LoginException ex) {
                    LogUtil.log("+++++++++++++++++++++++++++++++++ LoginException");
                }
                LogUtil.log("+++++++++++++++++++++++++++++++++ removeProvider");
                Security.removeProvider("SunPKCS11-SmartCard");
                // Updated only when an existing provider is removed.
                lastPass = password;
            }
        }

        long errorCodeOfLoadInPrevTry;
        try {
            LogUtil.log("KeyStore.getInstance PKCS11");
            // Succeeds while a PKCS11 provider is still registered, e.g. when slot and password
            // are unchanged; otherwise the catch registers a new one for this slot.
            keystore = KeyStore.getInstance("PKCS11");
        } catch (KeyStoreException e) {
            try {
                LogUtil.log("KeyStore.getInstance KeyStoreException - " + e.getMessage());

                //dodaj providera
                InputStream configStream = checkConfigFile(slotIndex);

                // The leading "--" makes SunPKCS11 read the string as inline configuration text
                // rather than a file name.
                Provider p = Security.getProvider("SunPKCS11").configure("--" + new String(configStream.readAllBytes()));
                Security.addProvider(p);
                LogUtil.log("KeyStore.getInstance next try..");
                keystore = KeyStore.getInstance("PKCS11");
            } catch (Exception ex) {
                // The path-specific exception is raised only when the cause message contains both
                // "oken" and "("; any other failure, including a null config stream, becomes a
                // plain DocryptException, which load treats as this slot failing.
                if (ex.getCause() != null) {
                    String message = ex.getCause().getMessage();
                    LogUtil.log("KeyStore.getInstance Exception "+ex.getMessage()+" "+message);
                    if (message!=null&&message.contains("oken") && message.contains("(")) {
                        throw new DocryptExceptionInvalidPKCS11DllPath("Nie mo\u0139\u013dna za\u0139\u201aadowa\u00c4\u2021 pliku DLL. Prosz\u00c4\u2122 zainstalowa\u00c4\u2021 oprogramowanie do obs\u0139\u201augi kart w katalogu nie zawieraj\u00c4\u2026cym znaku \"(\"", ex);
                    }
                } else {
                    LogUtil.log("KeyStore.getInstance Exception "+ex.getMessage());
                }
                throw new DocryptException(ex);
            }
        }

        errorCodeOfLoadInPrevTry = pkcs11LoadKeystore(password);
        if (errorCodeOfLoadInPrevTry == 0) {
            return true;
        } else if (errorCodeOfLoadInPrevTry >= 160 && errorCodeOfLoadInPrevTry <= 164) {
            // PIN related PKCS11 error codes
            return false;
        } else {
            // Any other code, including 1111 when no PKCS11 error was found, gets one more full
            // attempt with repeatOnFailure false; that attempt may replace the provider again.
            if (repeatOnFailure) {
                LogUtil.log("keystore.load retry..");
                return loadKeyStore(password, slotIndex, false);
            } else {
                LogUtil.log("keystore.load all tries failed. quiting.");
                return false;
            }
        }
    }


    /**
     * Turns the outcome into a code: 0 on success, the PKCS11 error code found in the
     * IOException's cause chain, or 1111 when none is found. Algorithm and certificate errors are
     * thrown instead, which load treats as a failed slot.
     */
    private long pkcs11LoadKeystore(String password) throws DocryptException {
        try {
            LogUtil.log("keystore.load");
            // PKCS11 keystores take no input stream; the PIN passed here logs in to the token.
            keystore.load(null, password.toCharArray());
            return 0l;
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (CertificateException e) {
            throw new DocryptException(e);
        } catch (IOException e) {
            StringBuffer logLine = new StringBuffer();
            logLine.append("keystore.load  IOException "+e.toString());
            Throwable cause = e.getCause();
            if (cause!=null) {
                logLine.append(" "+cause.getClass().getName()+" "+cause.getMessage());
            }
            long errorCode = 1111l;
            PKCS11Exception pkcs11exception = extractPKCS11Exception(e);
            if (pkcs11exception !=null) {
                errorCode = pkcs11exception.getErrorCode();
                logLine.append(" -> "+pkcs11exception.getClass().getName()+" "+pkcs11exception.getMessage());
                logLine.append(" ["+errorCode+"]");
            }
            LogUtil.log(logLine.toString());
            return errorCode;
        }
    }

    /**
     * Walks the cause chain recursively and returns the first PKCS11Exception found, or null when
     * the chain ends without one.
     */
    private PKCS11Exception extractPKCS11Exception(Throwable throwable) {
        if (throwable instanceof PKCS11Exception) {
            return (PKCS11Exception)throwable;
        } else {
            Throwable cause = throwable.getCause();
            if (cause!=null) {
                return extractPKCS11Exception(cause);
            }
        }
        return null;
    }


    private InputStream checkConfigFile() throws DocryptException {
        return checkConfigFile(0);
    }
    /**
     * Uses pkcs11.config from the working directory when it exists, and in that case slotNumber is
     * ignored. Otherwise it builds a config with the located library and the given slot; e.g. slot
     * 3 gives the lines name=SmartCard, library=… and slot=3. Returns null if the existing file
     * cannot be opened.
     */
    private InputStream checkConfigFile(int slotNumber) throws DocryptException {
        File f = new File("pkcs11.config");
        if (f.exists()) {

            try {
                return   new FileInputStream(f);
            } catch (FileNotFoundException ex) {
                LogUtil.log(ex);
            }

        } else {

            String pkcs11Dll = findPkcs11Dll();
            LogUtil.log("Znaleziono dll: "+pkcs11Dll);
            File f2 = new File(pkcs11Dll);
            // Resolved against the working directory, so the generated config always holds an
            // absolute path.
            pkcs11Dll = f2.getAbsolutePath();
            LogUtil.log("                   "+pkcs11Dll);
            LogUtil.log("java.library.path: "+System.getProperty("java.library.path"));
                String pkcs11ConfigSettings =
                    "name=SmartCard\n"+
                    "library=" + pkcs11Dll + "\n"+
                    "slot="+slotNumber+"\n";
                // Encoded with the platform default charset, the same one loadKeyStore uses when
                // it turns the bytes back into a String.
                byte[] pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();

                LogUtil.log("PKCS11 Config: "+pkcs11ConfigSettings );

                return new ByteArrayInputStream(pkcs11ConfigBytes);
        }
        return null;
    }

    /**
     * Search order is the CryptoTech registry folder, the Pelritec registry entry, the fixed
     * system32 path, then CCPkiP11.dll in DOCRYPT_JAR_DIR or user.dir. The last path is not
     * checked, so the result is never null. For example, with DOCRYPT_JAR_DIR unset and user.dir
     * C:\app, it yields C:\app\CCPkiP11.dll.
     */
    private String findPkcs11Dll() {
        String result = findPkcs11DllInRegistry("SOFTWARE\\CryptoTech\\CCSuite", "ProductFolder", "CCPkiP11.dll",false);
        if (result==null) {
            result = findPkcs11DllInRegistry("SOFTWARE\\Pelritec\\proCertum\\SmartSign", "exe", "cryptoCertum3PKCS.dll",true);
        }

        // sprawdz c:\\windows\\system32\\cryptoCertum3PKCS.dll
        if (result == null) {
            File pkcs11DllFile = new File("c:\\windows\\system32\\cryptoCertum3PKCS.dll");
            if (pkcs11DllFile.exists()) {
                result = "c:\\windows\\system32\\cryptoCertum3PKCS.dll";
            }
        }

        //jesli nadal nic nie mamy to
        if (result == null) {
            // Read as a JVM system property, not an environment variable; an empty value counts as
            // unset.
            String jardir  = System.getProperty ("DOCRYPT_JAR_DIR","");
            if (jardir.equals("")) {
                jardir = System.getProperty("user.dir");
            }
            result = jardir + "\\" + "CCPkiP11.dll";
        }
        return result;
    }

    /**
     * Reads a string value under HKEY_LOCAL_MACHINE and turns it into a library path. With
     * parentDir true the value is taken as a file and dllName is looked up in its folder, e.g.
     * C:\P\app.exe gives C:\P\ plus dllName. With false, a file value is used as is and a folder
     * value gets dllName appended. It returns null when the key, the value or the resulting file
     * is missing, or on a registry error.
     */
    private String findPkcs11DllInRegistry(String keyName, String valueName, String dllName, boolean parentDir) {
        try {
            Regor reg = new Regor();
            Key pkcs11PathKey =
                reg.openKey(Regor.HKEY_LOCAL_MACHINE,
                            keyName,
                            131097);
            if (pkcs11PathKey==null) {
                return null;
            }
            byte[] pkcs11DllBin = reg.readValue(pkcs11PathKey, valueName);
            if (pkcs11DllBin==null) {
                return null;
            }
            // trim removes every character up to U+0020 from both ends, which includes a trailing
            // NUL character.
            String pkcs11Dll =  new String(pkcs11DllBin).trim();
            LogUtil.log("Zaleziono dll-ke PKCS11 w rejestrze (" + keyName + "): "+pkcs11Dll);
            File pkcs11DllFile = new File(pkcs11Dll);
            if (pkcs11DllFile.exists()) {
                String result = null;
                if (parentDir) {
                    result = pkcs11DllFile.getParent() + "\\" + dllName;
                } else {
                    if (pkcs11DllFile.isFile()) {
                        result = pkcs11DllFile.getAbsolutePath();
                    } else {
                         result = pkcs11DllFile.getAbsolutePath() +"\\" + dllName;
                    }

                }
                if (new File(result).exists()) {
                    return result;
                }
            }
        } catch (RegistryErrorException ex) {
            LogUtil.log(ex);
        }
        return null;
    }


    /**
     *
     * @see pl.selvalor.security.docrypt.ICertLoader#getCert(java.lang.String)
     */
    public ICert getCert(String certname) throws DocryptException {
        // Delegates with a null password; getPrivateKeyCert ignores both arguments.
        return getPrivateKeyCert(certname, null);
    }

    public boolean isPasswordNeeded() {
        return true;
    }

    /**
     *
     * @see pl.selvalor.security.docrypt.ICertLoader#getPrivateKeyCert(java.lang.String, java.lang.String)
     */
    public IPrivateKeyCert getPrivateKeyCert(String certname,
                                             String password) throws DocryptException {
        // Name and password are not used: the certificate cached by load is returned, and a scan
        // of the current keystore runs only if nothing is cached yet.
        if (loadedPrivateKey == null) {
            loadedPrivateKey = loadPrivateKeyCert();
        }
        return loadedPrivateKey;
    }

    /**
     * Scans aliases in keystore order and returns the first whose certificate passes
     * checkCertificate, paired with its key. It never returns null; no match ends in a
     * DocryptException, and keystore errors are wrapped in one.
     */
    public IPrivateKeyCert loadPrivateKeyCert() throws DocryptException {
        IPrivateKeyCert result = null;

        try {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String certname = aliases.nextElement();
                LogUtil.log("Znaleziono certyfikat o aliasie: " +certname);
                X509Certificate jcert = (X509Certificate) keystore.getCertificate(certname);
                // No key password is passed because the PIN was already given to keystore.load.
                PrivateKey privateKey = (PrivateKey) keystore.getKey(certname,
                        null);
                if (checkCertificate(jcert)) {
                    result = new PrivateKeyCert(jcert, privateKey);
                    break;
                }
            }
        } catch (KeyStoreException e) {
            throw new DocryptException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new DocryptException(e);
        } catch (UnrecoverableKeyException e) {
            throw new DocryptException(e);
        }

        if (result == null) {
            throw new DocryptException("Nie znaleziono wymaganego certyfikatu (istniej\u00c4\u2026 certyfikaty niespe\u0139\u201aniaj\u00c4\u2026ce wymaga\u0139\u201e)");
        }

        return result;
    }

    /**
     * Passes when the current time lies within the certificate's validity dates and, if a filter
     * is set, the filter accepts it.
     */
    private boolean checkCertificate(X509Certificate jcert) {
        try {
            jcert.checkValidity(new Date());
        } catch (CertificateExpiredException ex) {
            LogUtil.log("Znaleziono cert wygasly: "+jcert.getSubjectDN().toString());
            return false;
        } catch (CertificateNotYetValidException ex) {
            LogUtil.log("Znaleziono cert z data 'wazny od' z przyszlosci: "+jcert.getSubjectDN().toString());
            return false;
        }

        if (certfilter != null) {
            return certfilter.check(jcert);
        }

        return true;
    }
}
