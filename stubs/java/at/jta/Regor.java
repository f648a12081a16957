/*
 * Stand-in for the Windows registry library at.jta (not served by Maven Central), with only the
 * members PKCS11CertLoader calls. There is no registry here, so every key is absent, as on a
 * Windows machine without the smart-card software.
 */
package at.jta;

public class Regor {

    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * Returns null: the key does not exist.
     */
    public Key openKey(int key, String subKey, int access) throws RegistryErrorException {
        return null;
    }

    /**
     * Returns null: the value does not exist.
     */
    public byte[] readValue(Key key, String valueName) throws RegistryErrorException {
        return null;
    }
}
