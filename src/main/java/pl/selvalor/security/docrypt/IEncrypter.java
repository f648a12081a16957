/*
 * Declares key-pair generation and encryption and decryption of text and bytes. Keys travel as
 * Base64 strings like those returned by IDocryptKeyPair, and the algorithm is named by a string
 * such as "RSA", as DocumentUtilsTest uses it. Binary variants return raw bytes or Base64 text and
 * take a defaultProvider flag.
 */
package pl.selvalor.security.docrypt;

/**
 * Szyfrowanie i deszyfrowanie danych
 */
public interface IEncrypter {

    /**
     * The getPublicKey and getPrivateKey strings of the returned pair are the key arguments that
     * the encrypt and decrypt methods take.
     */
    public IDocryptKeyPair genKeys(String algorithmMethod) throws DocryptException;

    public IDocryptKeyPair genKeys(String algorithmMethod, boolean defaultProvider) throws DocryptException;

    public String encrypt(String doc, String keyRSAPublicEnc64, String algorithmMethod) throws DocryptException;

    public byte[] encryptBinary(byte[] data, String keyRSAPublicEnc64, String algorithmMethod, boolean defaultProvider) throws DocryptException;

    public String encryptBinaryToBase64(byte[] data, String keyRSAPublicEnc64, String algorithmMethod, boolean defaultProvider) throws DocryptException;

    /**
     * In DocumentUtilsTest, text encrypted with a pair's public key comes back unchanged from
     * decrypt with that pair's private key.
     */
    public String decrypt(String doc, String keyRSAPrivateEnc64, String algorithmMethod) throws DocryptException;

    public byte[] decryptBinary(byte[] data, String keyRSAPrivateEnc64, String algorithmMethod, boolean defaultProvider) throws DocryptException;

    public byte[] decryptBinaryPKCS1Padding(byte[] data, String keyRSAPrivateEnc64) throws DocryptException;

    public byte[] decryptBinaryFromBase64(String base64, String keyRSAPrivateEnc64, String algorithmMethod, boolean defaultProvider) throws DocryptException;

    public String genSecureRandom(int length);

    /**
     * Takes two algorithm names, algorithmMethod and algorithmMethodAES.
     * decryptBinaryWithAESFromBase64 takes the same two names together with the private key.
     */
    public String encryptBinaryWithAESToBase64(byte[] data, String publicKey, String algorithmMethod, String algorithmMethodAES, boolean defaultProvider) throws DocryptException;

    public byte[] decryptBinaryWithAESFromBase64(String base64, String privateKey, String algorithmMethod, String algorithmMethodAES, boolean defaultProvider) throws DocryptException;
}
