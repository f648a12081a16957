package pl.selvalor.security.docrypt;

/**
 * Ladowanie certyfikatow i kluczy prywatnych
 */
public interface ICertLoader {

    public boolean isAvailable();

    /**
     * Laduje magazyn certyfikatow, false gdy haslo jest niepoprawne
     */
    public boolean load(String password) throws DocryptException;

    public ICert getCert(String certname) throws DocryptException;

    public boolean isPasswordNeeded();

    public IPrivateKeyCert getPrivateKeyCert(String certname, String password) throws DocryptException;
}
