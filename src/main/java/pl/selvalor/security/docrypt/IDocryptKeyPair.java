package pl.selvalor.security.docrypt;

/**
 * Para kluczy zakodowanych w Base64
 */
public interface IDocryptKeyPair {

    /**
     * Klucz publiczny X.509 w Base64
     */
    public String getPublicKey();

    /**
     * Klucz prywatny PKCS#8 w Base64
     */
    public String getPrivateKey();
}
