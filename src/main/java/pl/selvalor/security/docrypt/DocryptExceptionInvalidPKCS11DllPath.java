/*
 * Reports that the PKCS#11 library could not be loaded, keeping the message and underlying
 * exception.
 */
package pl.selvalor.security.docrypt;

/**
 * Nie mozna zaladowac biblioteki PKCS#11
 */
public class DocryptExceptionInvalidPKCS11DllPath extends DocryptException {

    public DocryptExceptionInvalidPKCS11DllPath(String message, Exception cause) {
        super(message, cause);
    }
}
